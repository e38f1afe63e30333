/*
 * Runnable that closes dialog 3 and the progress dialog, then shows dialog 2 with only the item's
 * title and URI filled in. It sets artist, album, year and comment to empty strings and resets the
 * info scroll first.
 */
package com.mivorio.dev442089.app508799;

final class Audio76550InfoFallback implements Runnable {

    final Audio76550 audio;
    final AudioItem item;

    Audio76550InfoFallback(Audio76550 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Audio76550.clearInfoRequest(audio);
        Audio76550.removeProgressDialog(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoLocation = item.uri;
        Audio76550.resetInfoScroll(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
