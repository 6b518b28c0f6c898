package com.selterix;

/**
 * One track of a playlist. Its path is relative to the playlist's source.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
