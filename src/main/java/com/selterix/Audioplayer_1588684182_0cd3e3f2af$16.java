/*
 * Holds a player and an item fixed at construction and forwards ResultLoader callbacks for that
 * pair to the player.
 */
package com.selterix;

/**
 * Passes the load result for the captured item on to the player.
 */
final class Audioplayer_1588684182_0cd3e3f2af$16
  implements ResultLoader.ResultCallback
{
  final Audioplayer_1588684687_4806c04aa2 player;
  final AudioItem item;

  Audioplayer_1588684182_0cd3e3f2af$16(Audioplayer_1588684687_4806c04aa2 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult loadResult)
  {
    Audioplayer_1588684687_4806c04aa2.onLoadResult(this.player, this.item, loadResult);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message; any other error code leaves errorMessage unchanged.
    if ((code == -3) || (code == -1)) {
      this.player.errorMessage = message;
    }
  }
}
