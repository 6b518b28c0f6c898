package com.selterix;

final class Audioplayer_1588684417_90e975e8d2$17 implements DialogCallback {

	final Audioplayer_1588684417_90e975e8d2 outer;
	final AudioItem audioItem;

	Audioplayer_1588684417_90e975e8d2$17(
			Audioplayer_1588684417_90e975e8d2 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		outer.removeDialog(3);
		outer.closeSlidingPanel();
		outer.poTitle = audioItem.title;
		// A null trackInfo blanks the fields so values from a previously shown item are not left
		// in the views.
		if (trackInfo != null) {
			outer.poArtist = trackInfo.artist;
			outer.poAlbum = trackInfo.album;
			outer.poDetails = trackInfo.details;
		} else {
			outer.poArtist = "";
			outer.poAlbum = "";
			outer.poDetails = "";
		}
		outer.poExtra = "";
		outer.poSource = audioItem.source;
		// The po fields must all be set before this call, which copies them into the views.
		outer.setPOTextViews();
		outer.playerOptionsShowing = true;
		outer.initSlidingPanel();
		outer.showDialog(2);
	} // onTrackInfoReceived

} // 17
