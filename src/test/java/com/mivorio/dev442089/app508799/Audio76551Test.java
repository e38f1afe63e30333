package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio76551 and the jobs of AudioScreenTestBase. A failed status page is asked for again the next
 * time; an asset that can't be opened only closes the progress dialog (no info shown).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76551Test extends AudioScreenTestBase<Audio76551> {

    public Audio76551Test() {
        super(Audio76551.class);
    }

    @Test
    public void aFailedStatusPageIsAskedAgain() throws Exception {
        assertEquals(titles[2] + "\n\nSong X", streamInfoTitleAfterAFailedLookup());
    }

    @Test
    public void aMissingAssetShowsNoInfo() throws Exception {
        assertNull(assetInfoWhenTheAssetIsMissing());
    }
}
