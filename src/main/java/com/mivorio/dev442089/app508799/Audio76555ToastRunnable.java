/*
 * A runnable that removes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76555ToastRunnable implements Runnable {

	final Audio76555 owner;

	Audio76555ToastRunnable(Audio76555 audio76555) {
		this.owner = audio76555;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
