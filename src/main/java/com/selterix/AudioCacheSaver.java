package com.selterix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the extra FILENAME to the app's private file of that
 * name, then broadcasts SAVED, ERROR or, when stopped while working, CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification that a service saving a cache file shows while in the foreground.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getRegisteredMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.selterix.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selterix.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
