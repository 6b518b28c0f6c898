package com.selterix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the extra
 * KEY becomes cached and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (its registered map, else
 * its file, else a new map), and that file is saved. The SAVED broadcast carries KEY, PATH and
 * the request's extras; ERROR and CANCELLED carry KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.selterix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.selterix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selterix.extra.KEY");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getRegisteredMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCapacity());
                } catch (FileNotFoundException ex) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                result = "SAVED";
                broadcast.putExtras(intent.getExtras());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        broadcast.setAction("com.selterix.AudioCacheUpdater.broadcast." + result);
        broadcast.putExtra("com.selterix.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
