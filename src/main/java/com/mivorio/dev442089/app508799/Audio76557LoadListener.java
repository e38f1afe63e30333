package com.mivorio.dev442089.app508799;

// Listener for track loading
final class Audio76557LoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio76557 owner;
    final AudioItem item;

    Audio76557LoadListener(Audio76557 audio76557, AudioItem audio76557item) {
        this.owner = audio76557;
        this.item = audio76557item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 record the stream's uri on the owner; other failures are
        // ignored.
        if (errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_CONNECTION) {
            this.owner.lastBadHtml = uri;
        }
    }
}
