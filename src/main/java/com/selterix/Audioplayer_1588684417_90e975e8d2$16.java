package com.selterix;

final class Audioplayer_1588684417_90e975e8d2$16 implements ResultLoader.ResultCallback {

	final Audioplayer_1588684687_4806c04aa2 outer;
	final AudioItem audioItem;

	Audioplayer_1588684417_90e975e8d2$16(Audioplayer_1588684687_4806c04aa2 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1588684687_4806c04aa2.onLoadResult(outer, audioItem, result);
	} // onResult

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message as the outer activity's error; every other code is
		// ignored.
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	} // onError
 } // 16
