package com.selterix;

final class Audioplayer_1588684182_0cd3e3f2af$18
  implements Runnable
{
  final Audioplayer_1588684182_0cd3e3f2af player;
  final AudioItem val$item;

  Audioplayer_1588684182_0cd3e3f2af$18(Audioplayer_1588684182_0cd3e3f2af paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.val$item = paramAudioItem;
  }

  /**
   * Same outcome as a null track info result: metadata is blanked and the title and duration come
   * from the item.
   */
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1588684182_0cd3e3f2af.access$4500(this.player);
    // Unlike the result callback, access$4700 runs here before the fields are set and before
    // trackInfoLoaded is true.
    Audioplayer_1588684182_0cd3e3f2af.access$4700(this.player);
    this.player.trackName = this.val$item.title;
    this.player.artistName = "";
    this.player.albumName = "";
    this.player.genreName = "";
    this.player.subtitle = "";
    this.player.duration = this.val$item.duration;
    Audioplayer_1588684182_0cd3e3f2af.access$4300(this.player);
    this.player.trackInfoLoaded = true;
    this.player.showDialog(2);
  }
}
