package com.selterix;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return true when the screen's layout size is large or extra large.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
