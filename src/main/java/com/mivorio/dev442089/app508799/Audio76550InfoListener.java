/*
 * TrackInfoListener that fills Audio76550's info fields from the received metadata and shows
 * dialog 2, using empty artist, album and year when the metadata is null.
 */
package com.mivorio.dev442089.app508799;

final class Audio76550InfoListener implements TrackInfoListener {

    final Audio76550 audio;
    final AudioItem item;

    Audio76550InfoListener(Audio76550 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackmetadata)
    {
        audio.removeDialog(3);
        Audio76550.clearInfoRequest(audio);
        audio.infoTitle = item.title;
        if (trackmetadata != null)
        {
            audio.infoArtist = trackmetadata.artist;
            audio.infoAlbum = trackmetadata.album;
            audio.infoYear = trackmetadata.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment field is always blank here, because nothing reads a comment from TrackInfo.
        audio.infoComment = "";
        audio.infoLocation = item.uri;
        Audio76550.resetInfoScroll(audio);
        audio.showTrackInfo = true;
        Audio76550.removeProgressDialog(audio);
        audio.showDialog(2);
    }
}
