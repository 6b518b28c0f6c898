package com.selterix;

/**
 * The outcome of a successful track load: the local file that holds the track.
 */
public class LoadResult {
    public final String file;

    public LoadResult(String file) {
        this.file = file;
    }
}
