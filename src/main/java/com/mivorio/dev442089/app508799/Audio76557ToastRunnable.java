/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76557ToastRunnable implements Runnable {
    final Audio76557 owner;

    Audio76557ToastRunnable(Audio76557 audio76557) {
        this.owner = audio76557;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
