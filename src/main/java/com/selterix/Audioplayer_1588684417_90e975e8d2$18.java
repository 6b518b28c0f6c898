package com.selterix;

final class Audioplayer_1588684417_90e975e8d2$18 implements Runnable {

	final Audioplayer_1588684687_4806c04aa2 outer;
	final AudioItem audioItem;

	Audioplayer_1588684417_90e975e8d2$18(
			Audioplayer_1588684687_4806c04aa2 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Same flow as the track-info callback but with no track data, so only title and path
		// are filled.
		outer.removeDialog(3);
		Audioplayer_1588684687_4806c04aa2.clearTrackInfo(outer);
		Audioplayer_1588684687_4806c04aa2.prepareDialog(outer);
		outer.title = audioItem.title;
		// Blanked so values from an earlier item do not remain in the views.
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.path = audioItem.path;
		Audioplayer_1588684687_4806c04aa2.refreshDisplay(outer);
		outer.showInfoDialog = true;
		outer.showDialog(2);
	} // run

} // 18
