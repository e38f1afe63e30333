/*
 * Dismisses the owner's dialog 3 and shows a toast saying the track information could not be
 * fetched.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

  final class Audio76558ToastRunnable
    implements Runnable
  {
    final Audio76558 owner;

    Audio76558ToastRunnable(Audio76558 owner)
    {
      this.owner = owner;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
