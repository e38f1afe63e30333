/*
 * Forwards a ShoutcastInfoTask result: a loaded result goes to showStreamInfo. An error stores the
 * failing URI in trackInfoError only for the not-status-page and connection codes; other codes
 * leave it unchanged.
 */
package com.mivorio.dev442089.app508799;

final class Audio76550LoadListener implements ShoutcastInfoTask.LoadListener {

    final Audio76550 audio;
    final AudioItem item;

    Audio76550LoadListener(Audio76550 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public void onError(String uri, int code)
    {
        if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION)
        {
            audio.trackInfoError = uri;
        }
    }

    @Override
    public void onLoaded(LoadResult trackinfo)
    {
        Audio76550.showStreamInfo(audio, item, trackinfo);
    }
}
