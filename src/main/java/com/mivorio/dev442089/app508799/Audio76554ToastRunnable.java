/*
 * A Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76554ToastRunnable implements Runnable
{
	final Audio76554 audio;

	Audio76554ToastRunnable(Audio76554 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
