package com.selterix;

import android.widget.Toast;

final class Audioplayer_1588684687_4806c04aa2$19
    implements Runnable
{

    final Audioplayer_1588684687_4806c04aa2 this$0;

    Audioplayer_1588684687_4806c04aa2$19(Audioplayer_1588684687_4806c04aa2 audioPlayer)
    {
        this$0 = audioPlayer;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure instead. A duration of 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
