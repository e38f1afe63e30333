package com.mivorio.dev442089.app508799;

import static com.mivorio.dev442089.app508799.ScreenTests.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio76558 and the jobs of AudioScreenTestBase. A failed status page is asked for again the next
 * time; an asset that can't be opened still shows its title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76558Test extends AudioScreenTestBase<Audio76558> {

    public Audio76558Test() {
        super(Audio76558.class);
    }

    @Test
    public void aFailedStatusPageIsAskedAgain() throws Exception {
        assertEquals(titles[2] + "\n\nSong X", streamInfoTitleAfterAFailedLookup());
    }

    @Test
    public void aMissingAssetShowsItsTitle() throws Exception {
        assertEquals(titles[0], text(assetInfoWhenTheAssetIsMissing(), R.id.title_text));
    }
}
