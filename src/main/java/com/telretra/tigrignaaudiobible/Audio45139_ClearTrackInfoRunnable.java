/*
 * A Runnable for an Audio45139 activity that removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.telretra.tigrignaaudiobible;

import android.widget.Toast;

final class Audio45139_ClearTrackInfoRunnable implements Runnable
{
    final Audio45139 audio;

    Audio45139_ClearTrackInfoRunnable(Audio45139 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
