/*
 * The Audio76556 passed in owns the dialog and also serves as the Context for the toast, whose
 * text is the unable_to_get_track_info string resource.
 */
package com.mivorio.dev442089.app508799;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio76556ToastRunnable
    implements Runnable
{

    final Audio76556 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio76556ToastRunnable(Audio76556 audio)
    {
		this.audio = audio;
    }
}
