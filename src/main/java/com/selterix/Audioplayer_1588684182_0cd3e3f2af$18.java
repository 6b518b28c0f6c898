package com.selterix;

final class Audioplayer_1588684182_0cd3e3f2af$18
  implements Runnable
{
  final Audioplayer_1588684687_4806c04aa2 player;
  final AudioItem item;

  Audioplayer_1588684182_0cd3e3f2af$18(Audioplayer_1588684687_4806c04aa2 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  /**
   * Same outcome as a null track info result: metadata is blanked and the title and path come
   * from the item.
   */
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1588684687_4806c04aa2.clearTrackInfo(this.player);
    // Unlike the result callback, prepareDialog runs here before the fields are set and before
    // showInfoDialog is true.
    Audioplayer_1588684687_4806c04aa2.prepareDialog(this.player);
    this.player.title = this.item.title;
    this.player.artist = "";
    this.player.album = "";
    this.player.genre = "";
    this.player.comment = "";
    this.player.path = this.item.path;
    Audioplayer_1588684687_4806c04aa2.refreshDisplay(this.player);
    this.player.showInfoDialog = true;
    this.player.showDialog(2);
  }
}
