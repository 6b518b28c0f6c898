package com.selterix;

import android.widget.Toast;

final class Audioplayer_1588684182_0cd3e3f2af$19
  implements Runnable
{
  final Audioplayer_1588684687_4806c04aa2 player;

  Audioplayer_1588684182_0cd3e3f2af$19(Audioplayer_1588684687_4806c04aa2 paramPlayer)
  {
    this.player = paramPlayer;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
