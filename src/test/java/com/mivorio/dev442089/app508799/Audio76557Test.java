package com.mivorio.dev442089.app508799;

import static com.mivorio.dev442089.app508799.ScreenTests.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio76557 and the jobs of AudioScreenTestBase. A failed status page is remembered and not asked
 * for again; an asset that can't be opened still shows its title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio76557Test extends AudioScreenTestBase<Audio76557> {

    public Audio76557Test() {
        super(Audio76557.class);
    }

    @Test
    public void aFailedStatusPageIsNotAskedAgain() throws Exception {
        assertEquals(titles[2], streamInfoTitleAfterAFailedLookup());
    }

    @Test
    public void aMissingAssetShowsItsTitle() throws Exception {
        assertEquals(titles[0], text(assetInfoWhenTheAssetIsMissing(), R.id.title_text));
    }
}
