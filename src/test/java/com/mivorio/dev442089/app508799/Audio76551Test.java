/*
 * Runs the shared tests of AudioScreenTestBase on the Audio76551 screen, passing its class to the
 * base.
 */
package com.mivorio.dev442089.app508799;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio76551 and the jobs of AudioScreenTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76551Test extends AudioScreenTestBase<Audio76551> {

    public Audio76551Test() {
        super(Audio76551.class);
    }
}
