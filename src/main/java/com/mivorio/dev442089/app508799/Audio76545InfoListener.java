/*
 * Handles a track-info result for an item. It clears the pending request and dialog 3, then copies
 * the item's title and description, plus any artist, album and year from the result, into the
 * activity before showing dialog 2.
 */
package com.mivorio.dev442089.app508799;

final class Audio76545InfoListener implements TrackInfoListener
{
  final Audio76545 activity;
  final AudioItem item;

  Audio76545InfoListener(Audio76545 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year blank instead of failing.
    if (trackInfo != null)
	  {
	    activity.trackInfoArtist = trackInfo.artist;
	    activity.trackInfoAlbum = trackInfo.album;
	    activity.trackInfoYear = trackInfo.year;
	  }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.removeDialog(3);
    activity.showDialog(2);
  }
}
