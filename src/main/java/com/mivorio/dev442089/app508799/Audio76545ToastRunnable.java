/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

final class Audio76545ToastRunnable implements Runnable
{
  final Audio76545 activity;

  Audio76545ToastRunnable(Audio76545 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
