/*
 * Receives fetched track metadata and copies it into the track info fields of Audio76554, then
 * shows the track info dialog. The title and description always come from the item.
 */
package com.mivorio.dev442089.app508799;

final class Audio76554InfoListener implements TrackInfoListener
{
	final Audio76554 audio;
	final AudioItem item;

	Audio76554InfoListener(Audio76554 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metadata)
	{
		audio.removeDialog(3);
		audio.mTrackInfoTask = null;
		audio.mGettingTrackInfoItem = null;
		audio.mTrackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty, so the dialog still opens and shows
		// the item's title.
		if (metadata != null)
		{
			audio.mTrackInfoArtist = metadata.artist;
			audio.mTrackInfoAlbum = metadata.album;
			audio.mTrackInfoYear = metadata.year;
		}
		else
		{
			audio.mTrackInfoArtist = "";
			audio.mTrackInfoAlbum = "";
			audio.mTrackInfoYear = "";
		}
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;
		audio.mTrackInfoScrollY = 0;
		audio.mShowingTrackInfo = true;
		audio.removeDialog(3);
		audio.showDialog(2);
	}
}
