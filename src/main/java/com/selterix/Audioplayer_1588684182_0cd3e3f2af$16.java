package com.selterix;

/**
 * Passes the media info result for the captured item on to the player.
 */
final class Audioplayer_1588684182_0cd3e3f2af$16
  implements MediaInfoLoader.ProgressListener
{
  final Audioplayer_1588684182_0cd3e3f2af player;
  final AudioItem val$item;

  Audioplayer_1588684182_0cd3e3f2af$16(Audioplayer_1588684182_0cd3e3f2af paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(MediaInfo mediaInfo)
  {
    Audioplayer_1588684182_0cd3e3f2af.access$2900(this.player, this.val$item, mediaInfo);
  }

  @Override
  public final void onProgress(String message, int code)
  {
    // Only codes -3 and -1 store the message as the player's error; all other progress messages
    // are ignored.
    if ((code == -3) || (code == -1)) {
      this.player.errorMessage = message;
    }
  }
}
