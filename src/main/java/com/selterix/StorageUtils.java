package com.selterix;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return true when external storage is mounted, readable and writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
