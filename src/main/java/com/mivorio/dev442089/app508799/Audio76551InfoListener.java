/*
 * Receives a track info result for one item, clears the pending request and dialog 3, copies the
 * result into Audio76551's track info fields and opens dialog 2; the title and description always
 * come from the item itself.
 */
package com.mivorio.dev442089.app508799;

final class Audio76551InfoListener implements TrackInfoListener {
    final Audio76551 audio;
    final AudioItem item;

    Audio76551InfoListener(Audio76551 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank, giving the same display as the
        // fallback path.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.removeDialog(3);
        this.audio.showDialog(2);
    }
}
