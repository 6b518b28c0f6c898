/*
 * Runnable that shows dialog 2 for the item without any track info, blanking artist, album, genre
 * and comment.
 */
package com.selterix;

final class Audioplayer_1588684687_4806c04aa2$18
    implements Runnable
{

    final Audioplayer_1588684687_4806c04aa2 player;
    final AudioItem item;

    Audioplayer_1588684687_4806c04aa2$18(Audioplayer_1588684687_4806c04aa2 audioPlayer, AudioItem audioItem)
    {
        player = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1588684687_4806c04aa2.clearTrackInfo(player);
        // Unlike the track-info callback, prepareDialog runs here before title and path are set
        // and before the display is refreshed.
        Audioplayer_1588684687_4806c04aa2.prepareDialog(player);
        player.title = item.title;
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.comment = "";
        player.path = item.path;
        Audioplayer_1588684687_4806c04aa2.refreshDisplay(player);
        player.showInfoDialog = true;
        player.showDialog(2);
    }
}
