/*
 * Closes dialog 3, drops the pending info request and opens dialog 2 showing only the item's own
 * title and description, with artist, album, year and shoutcast left blank and the scroll position
 * reset to the top.
 */
package com.mivorio.dev442089.app508799;

final class Audio76551InfoFallback implements Runnable {
    final Audio76551 audio;
    final AudioItem item;

    Audio76551InfoFallback(Audio76551 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
