/*
 * Takes the result of a track-info lookup for one item and copies it into the owner's track-info
 * fields, using artist, album and year from TrackInfo when present, before dropping dialog 3 and
 * showing dialog 2.
 */
package com.mivorio.dev442089.app508799;

final class Audio76557InfoListener implements TrackInfoListener {
    final Audio76557 owner;
    final AudioItem item;

    Audio76557InfoListener(Audio76557 audio76557, AudioItem audio76557item) {
        this.owner = audio76557;
        this.item = audio76557item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves those three fields empty; title and description always come from
        // the item, and the shoutcast field is always emptied.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.removeDialog(3);
        this.owner.showDialog(2);
    }
}
