/*
 * Fills the owner's track-info fields from the item alone: it clears the owner's pending metadata
 * request, sets title and description, empties the rest, resets scroll and shows dialog 2.
 */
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
        // Same result as a null TrackInfo in Audio76557InfoListener: title and description only,
        // other fields empty.
        this.owner.removeDialog(3);
        // Clearing the task and pending item marks the request as finished on the owner.
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
