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
        // Dialog 3 is removed before the info dialog (2) is shown, so both are never open at once.
        this.owner.removeDialog(3);
        Audio76557.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            // Missing track info gives empty strings rather than nulls, matching the fallback
            // path.
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audio76557.access$5100(this.owner);
        // Marked pending before showDialog so the owner can tell the dialog should show its info
        // fields.
        this.owner.infoDialogPending = true;
        Audio76557.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
