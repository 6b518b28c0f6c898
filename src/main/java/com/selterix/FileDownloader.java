/*
 * Runs download requests one at a time on the IntentService worker, while cancel requests are
 * recorded on the main thread in onStartCommand before they are queued. A download checks
 * cancelTimes before it starts, before each buffer is written and once the streams close, so a
 * cancel ends it within one buffer. Each outcome broadcast carries the request's FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME. On every path that doesn't rename the temporary file, the temporary
 * file is deleted.
 */
package com.selterix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, through a temporary file that takes the final
 * name only once it is complete. It reports each step with a local broadcast: DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * <p>
 * The action CANCEL is handled in onStartCommand, so that it reaches a running download: every
 * download of FROM_URI requested before its TIMESTAMP stops, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selterix.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.selterix.FileDownloader.broadcast.";

    // the latest cancel time of each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL is acted on here; this runs on the main thread, so a worker busy downloading
        // sees the new time at its next isCancelled check.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
            // Without TIMESTAMP the cancel takes the current time, so it stops every request of
            // that URI stamped no later than now.
            long time = intent.getLongExtra("com.selterix.extra.TIMESTAMP", System.currentTimeMillis());
            if (fromUri != null) {
                // Keeps the latest cancel: cancels at 500 then 300 leave 500, so the older second
                // cancel can't shrink what the first one stopped.
                cancelTimes.merge(fromUri, time, Math::max);
            }
        }
        // The cancel is still queued so that the service stops once its queue is done;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, the queued CANCEL included, is skipped, so a download request
        // must carry no action.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        Bundle request = intent.getExtras();
        String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selterix.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        long timestamp = intent.getLongExtra("com.selterix.extra.TIMESTAMP", 0);
        // With a cancel recorded at 500, a request stamped 400 ends here as CANCELLED and one
        // stamped 600 goes on.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        File file = new File(toPath);
        if (!intent.getBooleanExtra("com.selterix.extra.OVERWRITE", false) && file.exists()) {
            // An existing file is reported as downloaded without connecting, and this DOWNLOADED
            // broadcast echoes all of the request's extras.
            broadcast("DOWNLOADED", intent, request);
            return;
        }
        broadcast("DOWNLOADING", intent, null);

        // The bytes go to toPath plus .part, so toPath itself only appears whole, through the
        // rename below.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not HTTP throws ClassCastException here, which the catch
            // reports as an error.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.selterix.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx statuses pass; a 404 is reported with its status line and no file is
            // written.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // which is matched exactly against the UNACCEPTABLE_MIME_TYPES entries.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra("com.selterix.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // An unknown length of -1 becomes 0, so the completeness check below passes for any
            // number of bytes received.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            long progressBytes = 0;
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before writing, so a cancel stops the copy after at most one more
                    // buffer read.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    Intent progress = new Intent();
                    progress.putExtra("com.selterix.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.selterix.extra.TOTAL_BYTES", totalBytes);
                    // One PROGRESS broadcast per buffer, with the running count and the total, 0
                    // when unknown.
                    broadcast("PROGRESS", intent, progress.getExtras());
                }
            }
            // Checked again after the streams close, so a cancel wins over the length check and
            // the rename.
            if (isCancelled(fromUri, timestamp)) {
                temp.delete();
                broadcast("CANCELLED", intent, null);
            } else if (progressBytes < totalBytes) {
                // the connection closed before the announced length arrived
                temp.delete();
                broadcastError(intent, "Incomplete download: " + progressBytes + " of " + totalBytes + " bytes");
            } else if (temp.renameTo(file)) {
                broadcast("DOWNLOADED", intent, request);
            } else {
                temp.delete();
                broadcastError(intent, "Unable to write " + toPath);
            }
        } catch (IOException | ClassCastException ex) {
            temp.delete();
            broadcastError(intent, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        // ConcurrentHashMap rejects null keys, so a null URI is tested first and counts as not
        // cancelled.
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastError(Intent request, String message) {
        Intent extras = new Intent();
        extras.putExtra("com.selterix.extra.ERROR_MESSAGE", message);
        broadcast("ERROR", request, extras.getExtras());
    }

    private void broadcast(String name, Intent request, Bundle extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // These are put after the step's extras, so they match the request even when those extras
        // hold the same keys.
        intent.putExtra("com.selterix.extra.FROM_URI", request.getStringExtra("com.selterix.extra.FROM_URI"));
        intent.putExtra("com.selterix.extra.TO_PATH", request.getStringExtra("com.selterix.extra.TO_PATH"));
        intent.putExtra("com.selterix.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.selterix.extra.AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
