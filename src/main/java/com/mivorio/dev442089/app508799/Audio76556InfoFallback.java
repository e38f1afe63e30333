/*
 * Runnable that clears dialog 3, the pending info request and the progress dialog, then fills the
 * Audio76556 info fields from the item alone: title and uri, with every other field emptied. It
 * then marks the info ready and shows dialog 2.
 */
package com.mivorio.dev442089.app508799;

final class Audio76556InfoFallback implements Runnable
{

    final AudioItem item;
    final Audio76556 audio;

    Audio76556InfoFallback(Audio76556 audio, AudioItem audioitem)
    {
    	this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearInfoRequest();
        audio.removeProgressDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.uri;
        audio.resetInfoScroll();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
