/*
 * Handles a finished track-info lookup for one AudioItem: it removes dialog 3, fills the outer
 * activity's display fields from the item and the returned TrackInfo, refreshes the views and then
 * shows dialog 2.
 */
package com.selterix;

final class Audioplayer_1588684417_90e975e8d2$17 implements DialogCallback {

	final Audioplayer_1588684687_4806c04aa2 outer;
	final AudioItem audioItem;

	Audioplayer_1588684417_90e975e8d2$17(
			Audioplayer_1588684687_4806c04aa2 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1588684687_4806c04aa2.clearTrackInfo(outer);
		outer.title = audioItem.title;
		if (trackInfo != null) {
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
			outer.genre = trackInfo.genre;
		} else {
			// With no TrackInfo these fields are set to empty strings.
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.comment = "";
		outer.path = audioItem.path;
		// The fields must all be set before this call, which copies them into the views.
		Audioplayer_1588684687_4806c04aa2.refreshDisplay(outer);
		outer.showInfoDialog = true;
		Audioplayer_1588684687_4806c04aa2.prepareDialog(outer);
		outer.showDialog(2);
	} // onResult

} // 17
