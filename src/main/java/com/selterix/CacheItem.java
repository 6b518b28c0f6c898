package com.selterix;

/**
 * What the audio cache keeps for one track.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public boolean cached;
    public int size;
    public Status status = Status.READY;
    public String tempPath;

    /**
     * @return an item that is not cached, has no size and is READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.size = size;
        item.status = status;
        item.tempPath = tempPath;
        return item;
    }
}
