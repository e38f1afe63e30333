/*
 * Runs the shared tests of AudioScreenTestBase on the Audio76558 screen, passing its class to the
 * base.
 */
package com.mivorio.dev442089.app508799;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio76558 and the jobs of AudioScreenTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76558Test extends AudioScreenTestBase<Audio76558> {

    public Audio76558Test() {
        super(Audio76558.class);
    }
}
