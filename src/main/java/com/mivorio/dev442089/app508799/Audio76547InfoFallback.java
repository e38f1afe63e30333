/*
 * Runnable that fills the Audio76547 activity's info fields from an AudioItem alone, leaving track
 * title, artist, album and comment empty, then shows dialog 2. It first drops dialog 3, the
 * pending info request and the progress dialog.
 */
package com.mivorio.dev442089.app508799;

final class Audio76547InfoFallback implements Runnable 
{
	final Audio76547 activity;
	final AudioItem item;
	
	Audio76547InfoFallback(Audio76547 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio76547.clearInfoRequest(activity);
		Audio76547.removeProgressDialog(activity);
		activity.infoItemTitle = item.title;
		activity.infoTrackTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoItemDescription = item.description;
		Audio76547.resetInfoScroll(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
