/*
 * Shows the track-info dialog for an item using only the item's own title and description. It
 * first removes dialog 3 and clears the pending track-info request, and leaves artist, album, year
 * and shoutcast blank.
 */
package com.mivorio.dev442089.app508799;

final class Audio76545InfoFallback implements Runnable
{
  final Audio76545 activity;
  final AudioItem item;

  Audio76545InfoFallback(Audio76545 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.removeDialog(3);
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
