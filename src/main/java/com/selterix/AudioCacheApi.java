package com.selterix;

/**
 * The audio cache's operations, as the player and ResultLoader use them through the binder.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void switchCache(String fileName);

    boolean download(String fromUri);

    boolean isCached(String key);

    String getLocalPath(String fromUri);
}
