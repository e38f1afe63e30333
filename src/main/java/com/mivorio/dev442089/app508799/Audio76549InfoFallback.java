/*
 * Runnable that fills the Audio76549 activity's info fields from an AudioItem only, clearing track
 * title, artist, album and comment, then shows dialog 2. Before that it removes dialog 3, the
 * pending info request and the progress dialog.
 */
package com.mivorio.dev442089.app508799;

final class Audio76549InfoFallback implements Runnable 
{
	final Audio76549 activity;
	final AudioItem item;
	
	Audio76549InfoFallback(Audio76549 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio76549.clearInfoRequest(activity);
		Audio76549.removeProgressDialog(activity);
		activity.infoItemTitle = item.title;
		activity.infoTrackTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoItemDescription = item.description;
		Audio76549.resetInfoScroll(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
