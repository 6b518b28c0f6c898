package com.selterix;

final class Audioplayer_1588684687_4806c04aa2$18
    implements Runnable
{

    final Audioplayer_1588684687_4806c04aa2 this$0;
    final AudioItem iItem;

    Audioplayer_1588684687_4806c04aa2$18(Audioplayer_1588684687_4806c04aa2 audioPlayer, AudioItem audioItem)
    {
        this$0 = audioPlayer;
        iItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the title and path. Unlike the DialogCallback path,
        // prepareDialog runs here before the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1588684687_4806c04aa2.clearTrackInfo(this$0);
        Audioplayer_1588684687_4806c04aa2.prepareDialog(this$0);
        this$0.title = iItem.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.path = iItem.path;
        Audioplayer_1588684687_4806c04aa2.refreshDisplay(this$0);
        this$0.showInfoDialog = true;
        this$0.showDialog(2);
    }
}
