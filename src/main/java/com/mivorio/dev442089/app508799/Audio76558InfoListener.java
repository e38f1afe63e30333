/*
 * Receives fetched track info for one item. It clears the owner's pending request, sets title and
 * description from the item and artist, album and year from the TrackInfo, and blanks the
 * shoutcast field. It then resets scroll and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev442089.app508799;

  final class Audio76558InfoListener
    implements TrackInfoListener
  {
    final Audio76558 owner;
    final AudioItem item;

    Audio76558InfoListener(Audio76558 owner, AudioItem item)
    {
      this.owner = owner;
      this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.pendingTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year as empty strings rather
      // than null.
      if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.removeDialog(3);
      owner.showDialog(2);
    }

}
