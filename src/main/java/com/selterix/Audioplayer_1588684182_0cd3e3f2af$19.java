/*
 * Handles failure to get track info: it removes dialog 3 and shows a long toast with
 * unable_to_get_track_info, leaving player fields untouched.
 */
package com.selterix;

import android.widget.Toast;

final class Audioplayer_1588684182_0cd3e3f2af$19
  implements Runnable
{
  final Audioplayer_1588684687_4806c04aa2 player;

  Audioplayer_1588684182_0cd3e3f2af$19(Audioplayer_1588684687_4806c04aa2 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
