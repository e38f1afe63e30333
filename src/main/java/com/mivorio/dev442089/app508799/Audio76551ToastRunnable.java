/*
 * Closes dialog 3 and shows a toast saying track info is unavailable; the duration argument 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76551ToastRunnable implements Runnable {
    final Audio76551 audio;

    Audio76551ToastRunnable(Audio76551 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
