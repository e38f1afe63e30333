package com.mivorio.dev442089.app508799;

final class Audio76547InfoFallback implements Runnable 
{
	final Audio76547 this$0;
	final AudioItem val$item;
	
	Audio76547InfoFallback(Audio76547 audio76547, AudioItem audioitem)
	{
		this$0 = audio76547;
		val$item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// This path shows the info dialog with only the item's title and description, leaving all
		// track fields empty.
		this$0.removeDialog(3);
		Audio76547.clearInfoRequest(this$0);
		Audio76547.removeProgressDialog(this$0);
		this$0.infoItemTitle = val$item.title;
		this$0.infoTrackTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoItemDescription = val$item.description;
		Audio76547.resetInfoScroll(this$0);
		// The flag is set after the fields are filled, in the same order as the TrackInfo path.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
