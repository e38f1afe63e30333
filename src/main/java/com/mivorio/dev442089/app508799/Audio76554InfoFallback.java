/*
 * A Runnable that shows the track info dialog using only the item's own title and description. It
 * clears the pending track info task and item, and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev442089.app508799;

final class Audio76554InfoFallback implements Runnable
{
	final Audio76554 audio;
	final AudioItem item;

	Audio76554InfoFallback(Audio76554 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.mTrackInfoTask = null;
		audio.mGettingTrackInfoItem = null;
		audio.removeDialog(3);
		audio.mTrackInfoTitle = item.title;
		audio.mTrackInfoArtist = "";
		audio.mTrackInfoAlbum = "";
		audio.mTrackInfoYear = "";
		audio.mTrackInfoShoutcast = "";
		audio.mTrackInfoDescription = item.description;
		audio.mTrackInfoScrollY = 0;
		audio.mShowingTrackInfo = true;
		audio.showDialog(2);
	}
}
