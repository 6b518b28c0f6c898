/*
 * Runnable that handles a failed track-info lookup, using the player as the context for a long
 * toast.
 */
package com.selterix;

import android.widget.Toast;

final class Audioplayer_1588684687_4806c04aa2$19
    implements Runnable
{

    final Audioplayer_1588684687_4806c04aa2 player;

    Audioplayer_1588684687_4806c04aa2$19(Audioplayer_1588684687_4806c04aa2 audioPlayer)
    {
        player = audioPlayer;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure instead.
        player.removeDialog(3);
        // The player serves as the Context here, so this must run while the player is alive.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
