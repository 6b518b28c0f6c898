/*
 * Callback bound to one player and one item: results are passed with both to the static
 * onLoadResult, while errors only store their message on the player.
 */
package com.selterix;

final class Audioplayer_1588684687_4806c04aa2$16 implements ResultLoader.ResultCallback {
    final Audioplayer_1588684687_4806c04aa2 player;
    final AudioItem item;

    Audioplayer_1588684687_4806c04aa2$16(Audioplayer_1588684687_4806c04aa2 audioPlayer, AudioItem audioItem)
    {
        player = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult)
    {
        Audioplayer_1588684687_4806c04aa2.onLoadResult(player, item, loadResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message; every other code is dropped.
        if (code == -3 || code == -1)
        {
            player.errorMessage = message;
        }
    }
}
