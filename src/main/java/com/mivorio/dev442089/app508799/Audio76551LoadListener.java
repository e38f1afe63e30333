/*
 * Passes a loaded result for its item to showTrackInfo; on error it only records the uri for the
 * two listed error codes and shows nothing itself.
 */
package com.mivorio.dev442089.app508799;

final class Audio76551LoadListener implements ShoutcastInfoTask.LoadListener {
    final Audio76551 audio;
    final AudioItem item;

    Audio76551LoadListener(Audio76551 paramAudio76551, AudioItem paramAudioItem) {
        audio = paramAudio76551;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
        this.audio.showTrackInfo(this.item, paramLoadResult);
    }

    @Override
    public final void onError(String uri, int error) {
        // Only error codes -3 and -1 store the uri; other errors leave lastBadHtml as it was.
        if (error == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || error == ShoutcastInfoTask.ERROR_CONNECTION)
            this.audio.lastBadHtml = uri;
    }
}
