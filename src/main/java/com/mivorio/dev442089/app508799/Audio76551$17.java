package com.mivorio.dev442089.app508799;

final class Audio76551$17 implements TrackInfoListener {
    final Audio76551 audio;
    final AudioItem item;

    Audio76551$17(Audio76551 paramAudio76551, AudioItem paramAudioItem) {
        audio = paramAudio76551;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with empty artist, album and year.
        if (paramTrackInfo != null) {
            this.audio.trackInfoArtist = paramTrackInfo.artist;
            this.audio.trackInfoAlbum = paramTrackInfo.album;
            this.audio.trackInfoYear = paramTrackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Cleared so Shoutcast text from an earlier stream does not appear for this item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Called before showDialog(2), so whatever it does is in place when the dialog opens.
        this.audio.removeDialog(3);
        this.audio.showDialog(2);
    }
}
