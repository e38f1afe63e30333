/*
 * Handles a track-info request with no fetched data. It clears the owner's pending task and item,
 * then fills the track-info fields from the item's title and description. Artist, album, year and
 * shoutcast are set blank, scroll resets to 0, and dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev442089.app508799;

  final class Audio76558InfoFallback
    implements Runnable
  {
    final Audio76558 owner;
    final AudioItem item;

    Audio76558InfoFallback(Audio76558 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }
    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.pendingTask = null;
      owner.pendingItem = null;
      owner.removeDialog(3);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }

}
