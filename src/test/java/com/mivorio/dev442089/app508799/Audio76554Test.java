/*
 * Runs the shared tests of AudioScreenTestBase on the Audio76554 screen, passing its class to the
 * base.
 */
package com.mivorio.dev442089.app508799;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio76554 and the jobs of AudioScreenTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76554Test extends AudioScreenTestBase<Audio76554> {

    public Audio76554Test() {
        super(Audio76554.class);
    }
}
