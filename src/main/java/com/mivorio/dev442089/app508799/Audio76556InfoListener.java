/*
 * Receives track info for one AudioItem, copies it into the Audio76556 info fields and shows
 * dialog 2. Title and uri come from the item; artist, album and genre come from the result, or are
 * emptied when the result is null, and comment is always emptied.
 */
package com.mivorio.dev442089.app508799;

final class Audio76556InfoListener implements TrackInfoListener
{
    final AudioItem item;
    final Audio76556 audio;

    Audio76556InfoListener(Audio76556 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            audio.removeDialog(3);
            audio.clearInfoRequest();
            audio.infoTitle = item.title;
            if (trackinfo != null) {
                audio.infoArtist = trackinfo.artist;
                audio.infoAlbum = trackinfo.album;
                audio.infoGenre = trackinfo.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoComment = "";
            audio.infoUrl = item.uri;
            audio.resetInfoScroll();
            // The flag is set before the progress dialog is removed again, so track info is marked
            // ready by then.
            audio.trackInfoReady = true;
            audio.removeProgressDialog();
            audio.showDialog(2);
        }
}
