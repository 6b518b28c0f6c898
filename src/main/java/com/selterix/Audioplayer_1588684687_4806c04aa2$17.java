/*
 * Dialog callback that removes dialog 3, resets the player's track fields from the item and the
 * returned info, refreshes the display and shows dialog 2.
 */
package com.selterix;

final class Audioplayer_1588684687_4806c04aa2$17 implements DialogCallback {
    final Audioplayer_1588684687_4806c04aa2 player;
    final AudioItem item;

    Audioplayer_1588684687_4806c04aa2$17(Audioplayer_1588684687_4806c04aa2 audioPlayer, AudioItem audioItem)
    {
        player = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        Audioplayer_1588684687_4806c04aa2.clearTrackInfo(player);
        player.title = item.title;
        // Title and path always come from the item; a null result leaves artist, album and genre
        // empty instead of keeping old values.
        if (trackInfo != null)
        {
            player.artist = trackInfo.artist;
            player.album = trackInfo.album;
            player.genre = trackInfo.genre;
        } else
        {
            player.artist = "";
            player.album = "";
            player.genre = "";
        }
        player.comment = "";
        player.path = item.path;
        Audioplayer_1588684687_4806c04aa2.refreshDisplay(player);
        // The flag is set before prepareDialog so the prepared dialog is the info variant shown by
        // showDialog(2).
        player.showInfoDialog = true;
        Audioplayer_1588684687_4806c04aa2.prepareDialog(player);
        player.showDialog(2);
    }
}
