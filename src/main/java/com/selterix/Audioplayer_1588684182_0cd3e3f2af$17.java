package com.selterix;

final class Audioplayer_1588684182_0cd3e3f2af$17
  implements ResultCallback
{
  final Audioplayer_1588684182_0cd3e3f2af player;
  final AudioItem val$item;

  Audioplayer_1588684182_0cd3e3f2af$17(Audioplayer_1588684182_0cd3e3f2af paramPlayer, AudioItem paramAudioItem)
  {
    this.player = paramPlayer;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    // Title and duration always come from the item, not from trackInfo.
    this.player.removeDialog(3);
    Audioplayer_1588684182_0cd3e3f2af.access$4500(this.player);
    this.player.trackName = this.val$item.title;
    // A null result blanks artist, album and genre rather than keeping the previous track's
    // values.
    if (trackInfo != null)
    {
      this.player.artistName = trackInfo.artist;
      this.player.albumName = trackInfo.album;
      this.player.genreName = trackInfo.genre;
    }
    else
    {
      this.player.artistName = "";
      this.player.albumName = "";
      this.player.genreName = "";
    }
    this.player.subtitle = "";
    this.player.duration = this.val$item.duration;
    Audioplayer_1588684182_0cd3e3f2af.access$4300(this.player);
    // Set after the fields are filled, before dialog 2 is shown.
    this.player.trackInfoLoaded = true;
    Audioplayer_1588684182_0cd3e3f2af.access$4700(this.player);
    this.player.showDialog(2);
  }
}
