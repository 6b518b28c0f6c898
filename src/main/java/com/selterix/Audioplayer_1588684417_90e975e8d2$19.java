/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast, without
 * showing dialog 2.
 */
package com.selterix;

import android.widget.Toast;

final class Audioplayer_1588684417_90e975e8d2$19 implements Runnable {

	final Audioplayer_1588684687_4806c04aa2 outer;

	Audioplayer_1588684417_90e975e8d2$19(
			Audioplayer_1588684687_4806c04aa2 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run

} // 19
