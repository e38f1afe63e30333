package com.mivorio.dev442089.app508799;

final class Audio76554$17 implements InfoCallback
{
	final Audio76554 audio;
	final AudioItem item;

	Audio76554$17(Audio76554 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		// Dialog 3 is closed and the info fields cleared before dialog 2 shows new values.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			// With no metadata, empty strings are used instead of null so the info views show
			// blank fields.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfoViews();
		// Set before the display is reset and the dialog shown, which lets those calls see that
		// info is shown.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDisplay();
		audio.showDialog(2);
	}
}
