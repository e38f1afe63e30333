/*
 * Adapts ShoutcastInfoTask callbacks for one AudioItem: a finished load goes to
 * Audio76556.onItemLoaded together with that item, and two kinds of error store the failing uri in
 * lastErrorMessage.
 */
package com.mivorio.dev442089.app508799;

final class Audio76556LoadListener implements ShoutcastInfoTask.LoadListener
{
    final AudioItem item;
    final Audio76556 audio;

    Audio76556LoadListener(Audio76556 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

        @Override
        public final void onLoaded(LoadResult loadresult) {
            // The item is passed along so the owner knows which entry the result belongs to.
            audio.onItemLoaded(item, loadresult);
        }

        @Override
        public final void onError(String uri, int code)
        {
            // Only error codes -3 and -1 record the stream's uri; every other code is ignored.
            if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
                audio.lastErrorMessage = uri;
            }
        }
}
