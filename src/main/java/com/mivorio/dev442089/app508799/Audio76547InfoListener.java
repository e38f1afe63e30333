package com.mivorio.dev442089.app508799;

final class Audio76547InfoListener implements TrackInfoListener
{	
	final Audio76547 this$0;
	final AudioItem	val$item;
	
	Audio76547InfoListener(Audio76547 audio76547, AudioItem audioitem)
	{
		this$0 = audio76547;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is taken down before dialog 2 is shown, so the two never appear together.
		this$0.removeDialog(3);
		Audio76547.clearInfoRequest(this$0);
		this$0.infoItemTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.infoTrackTitle = trackinfo.title;
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
		} 
		else
		{
			// A null TrackInfo still opens the info dialog, with empty track, artist and album
			// fields instead of nulls.
			this$0.infoTrackTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoItemDescription = val$item.description;
		Audio76547.resetInfoScroll(this$0);
		// The ready flag is set only after every info field is filled in, so anything reading it
		// sees a complete set.
		this$0.trackInfoReady = true;
		Audio76547.removeProgressDialog(this$0);
		this$0.showDialog(2);
	}
}
