package com.selterix;

final class Audioplayer_1588684687_4806c04aa2$16 implements ResultLoader.ResultCallback {
    final Audioplayer_1588684687_4806c04aa2 this$0;
    final AudioItem iItem;

    Audioplayer_1588684687_4806c04aa2$16(Audioplayer_1588684687_4806c04aa2 audioPlayer, AudioItem audioItem)
    {
        this$0 = audioPlayer;
        iItem = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult)
    {
        // Delegates straight to the player and passes along the item this request was made for.
        Audioplayer_1588684687_4806c04aa2.onLoadResult(this$0, iItem, loadResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these two codes keep the message. Every other error code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
