package com.selterix;

final class Audioplayer_1588684687_4806c04aa2$17 implements DialogCallback {
    final Audioplayer_1588684687_4806c04aa2 this$0;
    final AudioItem iItem;

    Audioplayer_1588684687_4806c04aa2$17(Audioplayer_1588684687_4806c04aa2 audioPlayer, AudioItem audioItem)
    {
        this$0 = audioPlayer;
        iItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // genre blank, and comment is always cleared.
        this$0.removeDialog(3);
        Audioplayer_1588684687_4806c04aa2.clearTrackInfo(this$0);
        this$0.title = iItem.title;
        if (trackInfo != null)
        {
            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.genre = trackInfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.comment = "";
        this$0.path = iItem.path;
        Audioplayer_1588684687_4806c04aa2.refreshDisplay(this$0);
        this$0.showInfoDialog = true;
        // prepareDialog runs only after all the fields are filled, just before the dialog is
        // shown.
        Audioplayer_1588684687_4806c04aa2.prepareDialog(this$0);
        this$0.showDialog(2);
    }
}
