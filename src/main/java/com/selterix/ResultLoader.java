package com.selterix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads a track through the audio cache: it asks the cache to download the track's URI and
 * follows the cache's broadcasts for that URI. A downloaded or already cached track is handed to
 * the callback as a {@link LoadResult}; a failed download as an error with code -1, and a
 * download the cache refused as an error with code -3. The done action runs after the callback.
 */
public class ResultLoader {

    public interface ResultCallback {
        void onResult(LoadResult loadResult);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheApi cache;
    private final ResultCallback callback;
    private final Runnable done;
    private String uri;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.selterix.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                if (uri.equals(intent.getStringExtra("com.selterix.extra.FILE"))) {
                    finish();
                    callback.onError(intent.getStringExtra("com.selterix.extra.ERROR_MESSAGE"), -1);
                    done.run();
                }
            } else if (uri.equals(intent.getStringExtra("com.selterix.extra.FROM_URI"))) {
                finish();
                callback.onResult(new LoadResult(intent.getStringExtra("com.selterix.extra.TO_PATH")));
                done.run();
            }
        }
    };

    public ResultLoader(Context context, AudioCacheApi cache, ResultCallback callback, Runnable done) {
        this.context = context;
        this.cache = cache;
        this.callback = callback;
        this.done = done;
    }

    public void load(String uri) {
        this.uri = uri;
        IntentFilter filter = new IntentFilter("com.selterix.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.selterix.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.selterix.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        if (!cache.download(uri)) {
            finish();
            callback.onError(context.getString(R.string.unable_to_download, uri), -3);
            done.run();
        }
    }

    private void finish() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
