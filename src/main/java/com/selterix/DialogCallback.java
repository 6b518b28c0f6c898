package com.selterix;

/**
 * Receives the track info that was read for the track info dialog.
 */
public interface DialogCallback {
    void onResult(TrackInfo trackInfo);
}
