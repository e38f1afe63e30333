package com.mivorio.dev442089.app508799;

/**
 * Passes a stream info result for one item to the screen. Errors only record their first argument,
 * and only for two codes.
 */
final class Audio76554LoadListener implements ShoutcastInfoTask.LoadListener
{
	final Audio76554 audio;
	final AudioItem item;

	Audio76554LoadListener(Audio76554 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult trackInfo)
	{
		// The item is passed along so the result is shown for the track it was requested for.
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int responseCode)
	{
		// Only these two codes keep the stream's uri; any other code leaves lastBadHtml
		// unchanged.
		if (responseCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || responseCode == ShoutcastInfoTask.ERROR_CONNECTION)
		{
			// Keep the uri for these codes
			audio.mLastBadHtml = html;
		}
	}
}
