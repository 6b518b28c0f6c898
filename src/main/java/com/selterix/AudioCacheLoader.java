package com.selterix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by the extra FILENAME into a new map, registers it
 * under that name and broadcasts LOADED; FILE_NOT_FOUND, ERROR or, when stopped while working,
 * CANCELLED otherwise. Each broadcast carries back the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCapacity());
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selterix.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selterix.extra.FILENAME", fileName);
        broadcast.putExtra("com.selterix.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selterix.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
