/*
 * Callback for one AudioItem's track-info lookup. It drops dialog 3 and the pending request, then
 * copies the item's title and description and any TrackInfo title, artist and album into the
 * Audio76547 activity. It then marks the info ready, removes the progress dialog and shows dialog
 * 2.
 */
package com.mivorio.dev442089.app508799;

final class Audio76547InfoListener implements TrackInfoListener
{	
	final Audio76547 activity;
	final AudioItem	item;
	
	Audio76547InfoListener(Audio76547 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio76547.clearInfoRequest(activity);
		activity.infoItemTitle = item.title;
		// A null TrackInfo still shows the dialog, with the three track fields blanked so values
		// from an earlier item never remain.
		if (trackinfo != null)
		{
			activity.infoTrackTitle = trackinfo.title;
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
		} 
		else
		{
			activity.infoTrackTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoItemDescription = item.description;
		Audio76547.resetInfoScroll(activity);
		activity.trackInfoReady = true;
		Audio76547.removeProgressDialog(activity);
		activity.showDialog(2);
	}
}
