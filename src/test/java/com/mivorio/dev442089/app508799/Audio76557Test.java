/*
 * Runs the shared tests of AudioScreenTestBase on the Audio76557 screen, passing its class to the
 * base.
 */
package com.mivorio.dev442089.app508799;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio76557 and the jobs of AudioScreenTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76557Test extends AudioScreenTestBase<Audio76557> {

    public Audio76557Test() {
        super(Audio76557.class);
    }
}
