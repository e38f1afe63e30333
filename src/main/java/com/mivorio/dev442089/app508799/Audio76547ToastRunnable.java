/*
 * Runnable that closes dialog 3 on the Audio76547 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76547ToastRunnable implements Runnable 
{
	final Audio76547 activity;
	
	Audio76547ToastRunnable(Audio76547 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
