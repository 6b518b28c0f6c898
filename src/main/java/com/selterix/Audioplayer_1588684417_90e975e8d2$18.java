package com.selterix;

final class Audioplayer_1588684417_90e975e8d2$18 implements Runnable {

	final Audioplayer_1588684417_90e975e8d2 outer;
	final AudioItem audioItem;

	Audioplayer_1588684417_90e975e8d2$18(
			Audioplayer_1588684417_90e975e8d2 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Same flow as the track-info callback but with no track data, so only title and source
		// are filled.
		outer.removeDialog(3);
		outer.closeSlidingPanel();
		outer.initSlidingPanel();
		outer.poTitle = audioItem.title;
		// Blanked so values from an earlier item do not remain in the views.
		outer.poArtist = "";
		outer.poAlbum = "";
		outer.poDetails = "";
		outer.poExtra = "";
		outer.poSource = audioItem.source;
		outer.setPOTextViews();
		outer.playerOptionsShowing = true;
		outer.showDialog(2);
	} // run

} // 18
