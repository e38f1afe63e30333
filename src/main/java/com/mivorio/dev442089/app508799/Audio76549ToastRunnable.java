package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76549ToastRunnable implements Runnable 
{
	final Audio76549 this$0;
	
	Audio76549ToastRunnable(Audio76549 audio76547)
	{
		this$0 = audio76547;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
