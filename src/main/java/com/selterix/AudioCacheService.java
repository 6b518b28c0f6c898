/*
 * Keeps an in-memory audio cache map, runs downloads, cache saves and cache loads through separate
 * helper services, and reports each state change as a local broadcast. Commands arrive through
 * onStartCommand or the public AudioCacheApi methods. Each job starts with an Intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and its outcome returns
 * as a local broadcast that one of four inner receivers, registered in onCreate, handles. The
 * receivers update the shared cacheMap, the set of pending download keys and the foreground
 * download count. When that count drops to zero they save the cache if it is dirty and leave the
 * foreground. Saving and loading each allow one job per file name at a time, tracked in
 * savingFileName and loadingFileName, while a static registry holds maps by cache file name so
 * they can be swapped, merged and handed to the saver.
 */
package com.selterix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating to whichever AudioCacheMap is current, so every accessor
 * below has to cope with cacheMap being null after onDestroy.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    // notifications
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built once on first use and then reused, so each PROGRESS update only rewrites the text and
     * progress bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate and used both to register the four receivers and to send every result
     * broadcast, so nothing may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    // current cache file and its change/save times
    private String currentFileName = "";
    /**
     * Stamped by mapStatusListener on every status change and after each load or merge; isDirty
     * compares it with lastSaveTime to decide whether saveIfChanged writes anything.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Receives the outcome of deletions made by the map itself and turns them into a DELETED
     * broadcast or an ERROR broadcast; it is attached to each map that becomes current.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(String key, String file, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, file);
            } else {
                // The error broadcast carries the key as its FILE extra and a localized message
                // naming the file that could not be deleted.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * Created at construction so the accessors already have a map before onCreate; onCreate
     * replaces it only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);

    // keys of downloads in progress
    private Set<String> pendingDownloads;

    // set while saving the cache to disk
    private String savingFileName;
    /**
     * Recorded when a saver starts and copied into lastSaveTime on SAVED; e.g. a save starting at
     * t=100, a change at t=150 and SAVED at t=200 leave lastSaveTime 100 < 150, so the cache stays
     * dirty.
     */
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;

    // set while loading the cache
    private String loadingFileName;
    /**
     * Holds a load that should start once the running save ends; each saver result starts it, and
     * startLoader clears it when it starts that same file.
     */
    private String pendingLoadFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;

    // cache maps registered by file name
    private static Map<String, AudioCacheMap> registeredMaps;

    // receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Installed on every map that becomes current; each change marks the cache dirty, broadcasts
     * STATUS_CHANGE with the enum name and the key, then forwards to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping comes before the broadcast, so any saveIfChanged that a listener triggers
            // already sees the cache as dirty.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.selterix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selterix.extra.STATUS", status.name());
            intent.putExtra("com.selterix.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // --------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be obtained before the receivers below are registered and before any status change
        // can broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id created here must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                name,
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Creating a channel whose id already exists is accepted by the platform, so running
            // this on each service creation does no harm.
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY placeholder; the status listener is attached
        // afterwards in every case because onDestroy detaches it.
        if (cacheMap == null ||
            cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered once per service instance and unregistered in onDestroy;
        // every filter lists exactly the actions its onReceive handles and also admits intents
        // that carry CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selterix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selterix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selterix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selterix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selterix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selterix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selterix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selterix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFileName means no save is in progress, so startSaver accepts the
                // next file name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selterix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selterix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selterix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selterix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty loadingFileName means no load is in progress, so startLoader accepts
                // the next file name.
                loadingFileName = "";
            }
        }

        // Receives the results of AudioCacheUpdater jobs, which handle downloads that finished for
        // a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selterix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selterix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selterix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so the
        // action is read directly.
        String action = intent.getAction();

        // started by an AudioCache object
        if (action.equals("com.selterix.AudioCache.action.START")) {

        // user wants to save cache
        } else if (action.equals("com.selterix.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty file name falls back to the current cache file; if both are
            // empty, startSaver ignores the request.
            String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null &&
                currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when a status change happened after the last
            // successful save began; without it the save is forced.
            boolean onlyIfChanged = intent.getBooleanExtra("com.selterix.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                requestSave(fileName);
            }

        // user wants to load cache
        } else if (action.equals("com.selterix.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file as for saving; an empty result is ignored by
            // startLoader.
            String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null &&
                currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader drops a request for the file already being loaded, so repeated
            // LOAD_CACHE commands for one name start a single loader.
            startLoader(fileName);
        } else if (action.equals("com.selterix.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.selterix.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE forces a fresh download even when the file is cached, and AUTOPLAY_INTENT
            // is sent once the file has arrived.
            String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selterix.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selterix.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.selterix.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);

        } else if (action.equals("com.selterix.AudioCache.action.DELETE")) {
            // Deletion runs in the background; its outcome reaches listeners as a DELETED or ERROR
            // broadcast.
            String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: the service is not restarted after being
        // killed by the system
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so later results from the helper services no longer reach this
        // instance; clearing savingFileName lets the final saveIfChanged start even if an earlier
        // save was still running.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map in the static registry under the current file name before
        // starting the saver service, so the map stays reachable after the fields below are
        // cleared.
        saveIfChanged();
        // Detaching both listeners stops the map, which may still be held in the registry, from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind instead of onBind when clients bind
        // again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands this service to a new ServiceBinder, through which clients reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    private void showDownloadNotification(Notification notification) {
        // Counts one active download per call, and the receivers count it down again;
        // startForeground with the same id replaces the single notification, so concurrent
        // downloads share it.
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    // - SAVING ----------------------------------------------------------
    private void saveIfChanged() {
        if (!isDirty()) {
            return;
        }
        // currentFileName is empty until a file has been made current, and startSaver then does
        // nothing.
        startSaver(currentFileName, cacheMap);
    }

    private void requestSave(String fileName) {
        // Unlike saveIfChanged, this saves whether or not anything changed.
        startSaver(fileName, cacheMap);
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // One save per file name at a time: a repeat request for the file being saved is dropped,
        // not queued; a request for another file replaces savingFileName, so the receiver then
        // ignores results for the earlier one.
        if (fileName == null || fileName.length() == 0 ||
            cacheMap == null ||
            fileName.equals(savingFileName)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map goes into the static registry under this name before the saver starts.
        AudioCacheService.registerMap(fileName, cacheMap);
        saverIntent.putExtra("com.selterix.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Taken just before the start, so any change stamped after this moment stays newer than
        // lastSaveTime once SAVED arrives.
        savingStartTime = System.currentTimeMillis();
        // From API 26 this requires the saver to call startForeground soon after it starts; on
        // older versions it is a plain startService.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    // - CACHE SWITCHING -------------------------------------------------
    void startLoader(String fileName) {
        // Same one-job-per-name guard as startSaver; a different name replaces loadingFileName, so
        // only results for the newest load clear it.
        if (fileName == null || fileName.length() == 0 ||
            fileName.equals(loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.selterix.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // A matching LOADED, FILE_NOT_FOUND, CANCELLED or ERROR result clears loadingFileName
        // again.
        startService(loaderIntent);
        // Starting the queued file here also fulfils the queued request, so a later saver result
        // does not start it a second time.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Static so that maps can be shared across components by cache file name; a null map removes
     * the entry for that name.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // Created lazily as a ConcurrentHashMap, so lookups and updates from different threads do
        // not corrupt it.
        if (registeredMaps == null) {
            registeredMaps = new ConcurrentHashMap<>();
        }
        if (registeredMaps == null) {
            return;
        }
        if (cacheMap != null) {
            registeredMaps.put(fileName, cacheMap);
        } else {
            registeredMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getRegisteredMap(String fileName) {
        if (fileName == null ||
            fileName.length() == 0 ||
            registeredMaps == null) {
            return null;
        }
        return registeredMaps.get(fileName);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; the loader receiver then
     * merges it with the current cache, deletes the file and marks it not found.
     */
    public void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {

            // check if file was previously marked not found
            boolean notFound = false;
            if (fileName.length() > 0) {
                // The not-found flags live in private preferences under notfound_ plus the file
                // name; markNotFound writes them, and a flagged file is skipped here.
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound &&
                !fileName.equals(currentFileName)) {

                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.selterix.extra.FILENAME", fileName);
                // The loader receiver reads this flag from each result to choose its merge branch
                // instead of the plain load handling.
                loaderIntent.putExtra("com.selterix.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Makes the map registered under fileName current; if none exists yet, creates and registers
     * an empty map and starts its load. With merge set, the entries of the previous current map
     * are merged into the registered one before it takes over.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getRegisteredMap(fileName);

        // first-time request
        if (cacheMap == null) {
            // Changes made until the load finishes go into this empty map; when LOADED arrives for
            // this file, setCurrentFile runs again with merge set and folds them into the map the
            // loader registered.
            this.cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteListener);
            this.cacheMap.statusListener = mapStatusListener;
            AudioCacheService.registerMap(fileName, this.cacheMap);

            startLoader(fileName);

        // already registered: reuse it, merging the current cache if requested
        } else {

            // now in use by this session
            cacheMap.deleteListener = mapDeleteListener;
            // The reused map may have been detached or used by another instance, so both listeners
            // are reattached before it becomes current.
            cacheMap.statusListener = mapStatusListener;

            // The merge is skipped when the registered map is already the current one, which would
            // otherwise merge a map into itself.
            if (merge &&
                this.cacheMap != null &&
                cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // From here on new downloads are tagged with this name and saves and loads without a file
        // name default to it.
        currentFileName = fileName;
    }

    /**
     * Switches to another cache file. When a file is already current, its map is registered and
     * saved and the switch runs without merge; with no current file yet, merge is requested, which
     * takes effect only if a map for the new file is already registered.
     */
    public void switchCache(String fileName) {
        if (fileName.length() == 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }

            if (currentFileName != null && currentFileName.length() > 0) {
                // Registering the outgoing map under its own name lets a later switch back reuse
                // it from the registry instead of loading it again.
                AudioCacheService.registerMap(currentFileName, cacheMap);
                // immediately save past cache
                requestSave(currentFileName);

            } else { // first-time only logic
                // Returns here because the call below would repeat the switch without merge.
                setCurrentFile(fileName, true);
                return;
            }
        }
        // Reached after saving a named file or when cacheMap is null; without merge, the old
        // file's entries stay only in its own registered map.
        setCurrentFile(fileName, false);
    }

    /**
     * lastSaveTime is the time the last save that ended in SAVED started. Any status change after
     * it makes the cache dirty.
     */
    private boolean isDirty() {
        // Both times start at 0, so a fresh service is clean until its first status change, and
        // equal stamps count as clean.
        return lastChangeTime > lastSaveTime;
    }

    // - DOWNLOAD TRACKING -----------------------------------------------
    private void markPending(String key) {
        // Dropped back to null whenever it empties, which isPending treats as no downloads in
        // flight.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        // A null key is never pending, so callers may pass an extra straight from an intent.
        return (pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key));
    }

    public boolean download(String fromUri) {
        // A plain request that neither overwrites a cached file nor starts playback.
        return enqueueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing, alert-once and without a timestamp, so the many progress updates of one
        // download do not alert the user again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public boolean enqueueDownload(String fromUri,
                                    boolean overwrite,
                                    boolean autoplay,
                                    PendingIntent autoplayIntent) {

        // A key already in flight counts as accepted, without starting a second download or
        // raising the active count.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap == null ||
            fromUri == null ||
            fromUri.length() == 0) {
            return false;
        }
        // no need to download again or overwrite
        if (!overwrite &&
            cacheMap.isCached(fromUri)) {
            // A cached entry whose file still exists is reported as ready without downloading; if
            // the file has vanished, a new download follows.
            String toPath = cacheMap.getLocalPath(fromUri);
            File fileCheck = new File(toPath);
            // still exists?
            if (fileCheck.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Fails before any status change, so an item is not left QUEUED when storage is
        // unavailable.
        if (!StorageUtils.isStorageAvailable()) {
            return false;
        }

        // QUEUED is set before the downloader starts, so cancelDownload can already cancel it; the
        // change also marks the cache dirty.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // mkdirs returns false when the directory already exists, so its result carries no meaning
        // here.
        new File(cacheMap.getCachePath()).mkdirs();

        // The temporary path is stored in the map before the downloader starts, so getTempPath
        // answers for this key during the download.
        String tempPath = cacheMap.createTempPath(fromUri);
        cacheMap.setTempPath(fromUri, tempPath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.selterix.extra.FROM_URI", fromUri);

        // determine where the file must be saved
        String toPath = cacheMap.getLocalPath(fromUri);
        downloaderIntent.putExtra("com.selterix.extra.TO_PATH", toPath);
        // Asks for audio and lists text/html as unacceptable, so the downloader can reject an HTML
        // page sent in place of the file.
        downloaderIntent.putExtra("com.selterix.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.selterix.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file current now; the receiver compares this name later
        // to see whether the cache was switched in the meantime.
        downloaderIntent.putExtra("com.selterix.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.selterix.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.selterix.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloaderIntent.putExtra("com.selterix.extra.OVERWRITE", overwrite);
        ArrayList<String> al_unacceptableMimeTypes = new ArrayList<>();
        al_unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.selterix.extra.UNACCEPTABLE_MIME_TYPES", al_unacceptableMimeTypes);
        // show generic message
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The foreground count rises before the downloader starts, and markPending follows so a
        // repeat request for this key returns early.
        showDownloadNotification(notification);
        startService(downloaderIntent);
        markPending(fromUri);
        return true;
    }

    public void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the CANCELLED result is handled
        // by FileDownloaderReceiver.
        if (cacheMap == null ||
            fromUri == null ||
            fromUri.length() == 0) {
            return;
        }

        CacheItem.Status status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED ||
            status == CacheItem.Status.DOWNLOADING) {
            // The cancel goes to the same FileDownloader service and carries the key, a timestamp
            // and the current cache file, like a download request.
            Intent cancelIntent = new Intent(
                "com.selterix.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
            cancelIntent.putExtra("com.selterix.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.selterix.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.selterix.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }


    public boolean deleteCachedFile(String fromUri) {
        // Returns false without changing anything when there is no map, no key, no storage or no
        // cached entry.
        if (cacheMap == null ||
            fromUri == null ||
            fromUri.length() == 0 ||
            !StorageUtils.isStorageAvailable() ||
            !cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getLocalPath(fromUri);
        final AudioCacheMap map = cacheMap;
        // With an empty path the entry is left as it is, yet the method still returns true.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // The map is the one current when the delete started.
                        if (result) {
                            // The entry becomes not cached but READY, so it can be downloaded
                            // again; setStatus also marks the cache dirty.
                            map.setCached(fromUri, false);
                            map.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                })
                .execute(path);
            } else {
                // The file is already gone, so only the entry is reset and no DELETED broadcast is
                // sent.
                cacheMap.setCached(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        // True means the deletion was started or the entry was reset, not that the file is already
        // gone.
        return true;
    }

    // - BROADCASTS ------------------------------------------------------
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent for finished downloads on the current map and, through the updater path, for other
        // cache files too.
        Intent intent = new Intent();
        intent.setAction("com.selterix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.extra.FROM_URI", fromUri);
        intent.putExtra("com.selterix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent instead of DOWNLOADED when enqueueDownload finds the file already on disk, with the
        // same extras.
        Intent intent = new Intent();
        intent.setAction("com.selterix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.extra.FROM_URI", fromUri);
        intent.putExtra("com.selterix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        // Sent after a plain load of the current file and after a merge, with the name of the file
        // that was read.
        Intent intent = new Intent();
        intent.setAction("com.selterix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // Shared by cancelled saves and cancelled loads; only the file name tells them apart.
        Intent intent = new Intent();
        intent.setAction("com.selterix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.selterix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.extra.FROM_URI", fromUri);
        intent.putExtra("com.selterix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Carries an empty FILE extra and no message; saves, loads and downloads that fail without
        // text all use it.
        Intent intent = new Intent();
        intent.setAction("com.selterix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selterix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selterix.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // --------------------------------------------------------------------
    public String getCachePath() {
        // Each accessor here falls back to an empty or false result when cacheMap is null, as it
        // is after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Returns an empty item instead of null, so callers need no null check.
        return CacheItem.empty();
    }

    public boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public void setCached(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(key, value);
        }
    }

    public void setSize(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setSize(key, value);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    // --------------------------------------------------------------------

    public String getLocalPath(String fromUri) {
        return cacheMap != null
            ? cacheMap.getLocalPath(fromUri)
            : "";
    }

    public String getTempPath(String fromUri) {
        return cacheMap != null
            ? cacheMap.getTempPath(fromUri)
            : "";
    }

    /**
     * Passed as the capacity argument to every AudioCacheMap created in this class.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Persists the flag that loadAndMerge checks, so a flagged file is not requested for merging
     * again while the flag stays; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // --------------------------------------------------------------------
    public class FileDownloaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Download results are matched by this cache file tag, not by the service instance
            // that sent the request.
            String fileName = intent.getStringExtra("com.selterix.extra.AUDIO_CACHE_FILENAME");
            // Every download is tagged with the cache file that was current when it was enqueued.
            // A result whose file name differs is still applied here if the current map has the
            // key, and a cancel or failure also if this service still counts the download.
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));

            // started downloading the file
            if ("com.selterix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
                // DOWNLOADING adds the key to the pending set again, so a download this instance
                // did not enqueue is still tracked from here on.
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrentFile ||
                    cacheMap.hasItem(fromUri))) {

                    String toPath = intent.getStringExtra("com.selterix.extra.TO_PATH");
                    // DOWNLOADING replaces QUEUED, which keeps the item cancellable through
                    // cancelDownload.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selterix.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.selterix.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.selterix.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // downloaded the file
            if ("com.selterix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Both blocks below may run for one result: a download for another file whose key
                // also exists in the current map updates the current map and is also passed to the
                // updater.
                String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
                if (fromUri != null &&
                    fromUri.length() > 0) {

                    // The result applies to the current map when it belongs to the current file or
                    // when the current map holds the same key.
                    if (isCurrentFile ||
                        cacheMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.selterix.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        // Stamped as a status change, which makes the saveIfChanged below write
                        // the new entry.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // start playback if requested
                        boolean autoplay = intent.getBooleanExtra("com.selterix.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.selterix.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored and the download still
                                    // counts as complete.
                                    pendingIntent.send();
                                } catch(PendingIntent.CanceledException ex) {

                                }
                            }
                        }
                        // remove fromUri from pending downloads and
                        // broadcast the result
                        boolean hasPending = (isCurrentFile || isPending(fromUri));

                        // hasPending was read before the key is removed here, because isPending
                        // would be false afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads give count 2; the first result makes it 1 and
                        // stays in the foreground, the second makes it 0, saves if dirty and
                        // removes the notification; the clamp to 0 covers results without a
                        // matching increment.
                        if (hasPending &&
                            --activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // A result for another cache file goes to AudioCacheUpdater with
                    // SET_DOWNLOADED and the file, key and path; its answer reaches
                    // AudioCacheUpdaterReceiver, which finishes the pending bookkeeping.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.selterix.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.selterix.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras are copied, so AUTOPLAY and the autoplay
                                // intent travel with the update request.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.selterix.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.selterix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.selterix.extra.PATH", toPath);
                            // From API 26 the updater has to enter the foreground soon after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else

            // downloading progress...
            if ("com.selterix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrentFile ||
                    cacheMap.hasItem(fromUri))) {

                    long progressBytes = intent.getLongExtra("com.selterix.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selterix.extra.TOTAL_BYTES", 0);
                    // Casts to int for the notification API, so sizes above Integer.MAX_VALUE
                    // bytes wrap; a total of 0 from a missing extra shows no progress bar.
                    int max = (int)totalBytes;
                    int progress = (int)progressBytes;
                    String displayName = "";

                    String toPath = intent.getStringExtra("com.selterix.extra.TO_PATH");
                    if (toPath != null) {
                        // The display name is the last path segment, e.g. /cache/song.mp3 gives
                        // song.mp3; a backslash is tried only when there is no slash, and a path
                        // with neither is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = toPath.substring(pos + 1);
                        } else {
                            displayName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress(max, progress, false)
                            .build();
                    // Uses the same id as the foreground notification, so the one notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            // download cancelled
            } else if ("com.selterix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
                // Unlike DOWNLOADING and DOWNLOADED, a key that is only pending also qualifies, so
                // a cancel for a download started before a switch still lowers the foreground
                // count.
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrentFile ||
                    cacheMap.hasItem(fromUri) ||
                    isPending(fromUri))) {

                    // The status goes to the current map even when the download was tagged with an
                    // earlier cache file.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean hasPending = (isCurrentFile || isPending(fromUri));
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Same countdown as for DOWNLOADED: the last active download saves the cache
                    // if dirty and leaves the foreground.
                    if (hasPending &&
                        --activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            // download failed
            } else if ("com.selterix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterix.extra.FROM_URI");
                if (fromUri != null &&
                    fromUri.length() > 0 &&
                   (isCurrentFile ||
                    cacheMap.hasItem(fromUri) ||
                    isPending(fromUri))) {

                    // ERROR marks the item failed; the broadcast carries the downloader's message
                    // if there is one, otherwise the generic error with an empty file.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.selterix.extra.ERROR_MESSAGE");
                    if (errorMessage != null &&
                        errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selterix.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selterix.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.selterix.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);

                    } else {
                        broadcastError();
                    }
                    boolean hasPending = (isCurrentFile || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // A failed download releases its share of the foreground count like a
                    // cancelled one.
                    if (hasPending &&
                        --activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // - AudioCacheSaverReceiver -----------------------------------------
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results are matched by file name against savingFileName, so results of a save that
            // was replaced by a newer one are ignored.
            if ("com.selterix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
                if (fileName != null &&
                    fileName.equals(savingFileName)) {

                    // Only SAVED moves lastSaveTime, to the time the save started, so changes made
                    // while it ran stay dirty. Cancelled or failed saves leave the cache dirty.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.selterix.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.selterix.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared so startSaver accepts the next request, including one for the same
                    // file.
                    savingFileName = "";
                    // process current load/switch request
                    if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {
                        // startLoader already clears pendingLoadFileName when it starts that file,
                        // so the reset after it matters only when the loader request was dropped
                        // as a duplicate.
                        startLoader(pendingLoadFileName);
                        // reset pending load/switch
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.selterix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR release the save guard and resume a queued load like SAVED,
                // but leave lastSaveTime alone and send no SAVED broadcast.
                String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
                if (fileName != null &&
                    fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // process current load/switch request
                    if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {

                        // Same resume of a queued load as after SAVED.
                        startLoader(pendingLoadFileName);
                        // reset load/switch request
                        pendingLoadFileName = "";
                    }
                }

            } else if ("com.selterix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
                if (fileName != null &&
                    fileName.equals(savingFileName)) {

                    // The error broadcast names no file, so listeners cannot tell which save
                    // failed.
                    broadcastError();
                    savingFileName = "";

                    // process current load/switch request
                    if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {

                        // Same resume of a queued load as after SAVED.
                        startLoader(pendingLoadFileName);
                        // reset load/switch request
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // - AudioCacheLoaderReceiver ----------------------------------------
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // LOADED serves two kinds of request: merge requests from loadAndMerge and plain loads
            // started by startLoader.
            if ("com.selterix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
                if (fileName != null &&
                    fileName.length() > 0) {

                    // merge case?
                    if (intent.getBooleanExtra("com.selterix.extra.MERGE_AND_DELETE", false)) {
                        // Becomes true only when a registered map for the file was found and made
                        // current.
                        boolean changed = false;
                        // The current file is not merged into itself; this check also covers a
                        // switch to that file made after loadAndMerge was called.
                        if (fileName.length() > 0 &&
                           !fileName.equals(currentFileName)) {

                            // Looks up the map registered under the merged file's name; if there
                            // is none, nothing is merged, deleted or marked.
                            AudioCacheMap otherCache = getRegisteredMap(fileName);
                            if (otherCache != null) {

                                if (otherCache != null) {

                                    // now in use by this session
                                    otherCache.deleteListener = mapDeleteListener;
                                    otherCache.statusListener = mapStatusListener;

                                    if (otherCache != cacheMap &&
                                        cacheMap != null) {
                                        // The loaded map absorbs the current entries and then
                                        // becomes current, e.g. loaded A and B plus current B and
                                        // C give A, B and C, with AudioCacheMap.merge deciding how
                                        // the shared key B is combined.
                                        otherCache.merge(cacheMap);
                                    }
                                    cacheMap = otherCache;
                                    // register the merged cache under the current file
                                    AudioCacheService.registerMap(currentFileName, cacheMap);
                                    changed = true;
                                }
                                // Resolves the name inside the app's private files directory; the
                                // file is deleted only after its entries live in the current map,
                                // and lastChangeTime is stamped below so the next saveIfChanged
                                // writes them.
                                File fileCheck = getFileStreamPath(fileName);
                                final String path = fileCheck.getAbsolutePath();
                                if (fileCheck.exists()) {
                                    // delete it now that merging has taken place
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        // The delete result is ignored; the not-found mark below
                                        // blocks another merge whether or not the deletion
                                        // succeeded.
                                        @Override
                                        public void onResult(boolean result) {
                                        }

                                    })
                                    .execute(path);
                                }
                                // mark the merged file as not found so it
                                // is not merged again
                                markNotFound(AudioCacheService.this, fileName);
                                // Drops the loaded map from the registry under its old name; it
                                // stays registered under the current file.
                                if (fileName.length() > 0 &&
                                    registeredMaps != null) {
                                    registeredMaps.remove(fileName);
                                }
                            }
                        }
                        // LOADED is broadcast with the merged file's name, not the current one.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else {
                        // LOADED for any other file only ends its load request: the loader has
                        // registered its map under that name.
                        if (fileName.equals(currentFileName)) {
                            // Takes up the map the loader registered under this name and merges
                            // into it the entries gathered while the load ran.
                            setCurrentFile(fileName, true);

                            // process current load/switch request
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Stamped so the loaded and merged state is written by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // reset loader request in order to be able to process
                            // other subsequent requests
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // A load for a file that is no longer current only releases the
                            // one-load-per-name guard; its map stays in the registry for a later
                            // switch.
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.selterix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
                if (fileName != null &&
                    fileName.equals(loadingFileName)) {

                    // Only the load currently tracked is reported; a cancel for an older load is
                    // ignored.
                    broadcastCancelled(fileName);
                    // reset loader request in order to be able to process
                    // other subsequent requests
                    loadingFileName = "";
                }

            } else if ("com.selterix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
                // For a merge request a missing file is only marked not found, without an error
                // broadcast; loadingFileName is not involved because loadAndMerge does not set it.
                if (intent.getBooleanExtra("com.selterix.extra.MERGE_AND_DELETE", false)) {
                    // mark this file not found
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null &&
                        fileName.equals(loadingFileName)) {

                        broadcastError();
                        // reset loader request in order to be able to process
                        // other subsequent requests
                        loadingFileName = "";
                    }
                }

            } else if ("com.selterix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selterix.extra.FILENAME");
                // Errors of merge requests are dropped without a broadcast and without a not-found
                // mark, so a later loadAndMerge may retry the file.
                if (!intent.getBooleanExtra("com.selterix.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null &&
                        fileName.equals(loadingFileName)) {

                        broadcastError();
                        // reset loader request in order to be able to process
                        // other subsequent requests
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // - AudioCacheUpdaterReceiver ---------------------------------------
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Finishes a download that was handed to AudioCacheUpdater: sends the autoplay intent,
            // drops the pending key, broadcasts DOWNLOADED and releases the foreground count, but
            // only when this service still tracks the key.
            if ("com.selterix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selterix.extra.KEY");
                if (fromUri != null &&
                    fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.selterix.extra.PATH");
                    // start playback if requested
                    boolean autoplay = intent.getBooleanExtra("com.selterix.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.selterix.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch(PendingIntent.CanceledException ex) {

                            }
                        }
                    }
                    // remove fromUri from pending downloads and
                    // broadcast the result
                    boolean hasPending = isPending(fromUri);
                    // hasPending was read before removal, because isPending is false once the key
                    // is gone.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Same countdown as in FileDownloaderReceiver, so the last active download
                    // triggers the save and leaves the foreground.
                    if (hasPending &&
                        --activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.selterix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // No broadcast here; only the pending key and the foreground count are released.
                String fromUri = intent.getStringExtra("com.selterix.extra.KEY");
                if (fromUri != null &&
                    fromUri.length() > 0) {
                    boolean hasPending = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasPending &&
                        --activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.selterix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release as CANCELLED, again without an error broadcast.
                String fromUri = intent.getStringExtra("com.selterix.extra.KEY");
                if (fromUri != null &&
                    fromUri.length() > 0) {
                    boolean hasPending = isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (hasPending &&
                        --activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
