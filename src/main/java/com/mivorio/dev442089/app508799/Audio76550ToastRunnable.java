/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76550ToastRunnable implements Runnable {

    final Audio76550 audio;

    Audio76550ToastRunnable(Audio76550 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
