package com.mivorio.dev442089.app508799;

final class Audio76557InfoFallback implements Runnable {
    final Audio76557 owner;
    final AudioItem item;

    Audio76557InfoFallback(Audio76557 audio76557, AudioItem audio76557item) {
        this.owner = audio76557;
        this.item = audio76557item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo in Audio76557InfoListener: title and path only, other
        // fields empty.
        this.owner.removeDialog(3);
        Audio76557.access$5300(this.owner);
        Audio76557.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audio76557.access$5100(this.owner);
        this.owner.infoDialogPending = true;
        this.owner.showDialog(2);
    }
}
