package com.selterix;

final class Audioplayer_1588684417_90e975e8d2$16 implements AudioLoader.ResultCallback {

	final Audioplayer_1588684417_90e975e8d2 outer;
	final AudioItem audioItem;

	Audioplayer_1588684417_90e975e8d2$16(Audioplayer_1588684417_90e975e8d2 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		outer.openAudio(audioItem, result);
	} // onResult

	@Override
	public final void onStatus(String mediaId, int result) {
		// Only codes -3 and -1 record the media id on the outer activity; every other code is
		// ignored.
		if (result == -3 || result == -1) {
			outer.mediaId = mediaId;
		}
	} // onStatus
 } // 16
