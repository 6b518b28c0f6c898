/*
 * Handles the track-info result for one item. It removes dialog 3, clears the player's track
 * fields, and fills artist, album and genre from the result, or blanks them when the result is
 * null. It then refreshes the display and shows dialog 2.
 */
package com.selterix;

final class Audioplayer_1588684182_0cd3e3f2af$17
  implements DialogCallback
{
  final Audioplayer_1588684687_4806c04aa2 player;
  final AudioItem item;

  Audioplayer_1588684182_0cd3e3f2af$17(Audioplayer_1588684687_4806c04aa2 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    // Title and path always come from the item, not from trackInfo.
    this.player.removeDialog(3);
    Audioplayer_1588684687_4806c04aa2.clearTrackInfo(this.player);
    this.player.title = this.item.title;
    if (trackInfo != null)
    {
      this.player.artist = trackInfo.artist;
      this.player.album = trackInfo.album;
      this.player.genre = trackInfo.genre;
    }
    else
    {
      this.player.artist = "";
      this.player.album = "";
      this.player.genre = "";
    }
    this.player.comment = "";
    this.player.path = this.item.path;
    Audioplayer_1588684687_4806c04aa2.refreshDisplay(this.player);
    // The flag is set before prepareDialog runs, so preparation sees showInfoDialog already true.
    this.player.showInfoDialog = true;
    Audioplayer_1588684687_4806c04aa2.prepareDialog(this.player);
    this.player.showDialog(2);
  }
}
