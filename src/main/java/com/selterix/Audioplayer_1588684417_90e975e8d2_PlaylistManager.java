/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) on the
 * service's worker thread, one intent at a time. A single static playlist links the jobs: LOAD and
 * EXPAND replace it on success, and EXPAND and SAVE read it, so EXPAND needs a prior LOAD or
 * setCurrentPlaylist. Each step records a PlaylistStatus in a field and in shared preferences, so
 * other components can poll it through the static helpers. Results go out as local broadcasts.
 * CANCEL is handled on the main thread through volatile flags that the running job checks.
 */
package com.selterix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588684417_90e975e8d2_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * setter and getter; null until a load, expand or setter call supplies one.
     */
    static private Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; loader is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; setStatus keeps the shared-preferences copy in step, and
     * the error and not-loaded broadcasts read this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The framework creates the service through this no-argument constructor; the string names the
     * worker thread.
     */
    @SuppressWarnings("unused")
    public Audioplayer_1588684417_90e975e8d2_PlaylistManager() {
        super("Audioplayer_1588684417_90e975e8d2_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588684417_90e975e8d2_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1588684417_90e975e8d2_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate always runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but when status is SAVING the loader is left alone
        // so the write can finish; a running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is caught here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent would only reach it after the current job ends; the
        // flags set here are what the running job checks.
        if (intent != null && "com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename;
                final long maxAge;
                Playlist playlist;

                filename = intent.getStringExtra("com.selterix.PlaylistManager.extra.FILENAME");
                // defaults to one day
                maxAge = intent.getLongExtra("com.selterix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND, ERROR_LOADING, or
                // unchanged on cancellation.
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: even after a fresh load that already notified
                // AudioService, the status becomes CANCELLED_LOADING and an error is broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on this success path, before
                        // listeners hear about it.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.selterix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // STATUS is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.selterix.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the shared playlist; without one it fails with ERROR_EXPANDING
                // and an error broadcast that carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                final String filename;
                final Playlist playlist;
                final Playlist expandedPlaylist;
                final String playlistIdentifier;
                final Resources resources;
                int filesResourceId = 0;
                int titlesResourceId = 0;
                int descriptionResourceId = 0;
                int trackTypesResourceId = 0;
                boolean saveAfterExpansion;

                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistIdentifier = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The four ids default to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for id 0, so callers must supply all of them.
                filesResourceId = intent.getIntExtra("com.selterix.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResourceId = intent.getIntExtra("com.selterix.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionResourceId = intent.getIntExtra("com.selterix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResourceId = intent.getIntExtra("com.selterix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.selterix.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename that is not empty. A null filename
                // passes this test: with the flag true, savePlaylist then reports ERROR_SAVING
                // right after the expansion succeeds.
                saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.selterix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL that arrived before this job started is honoured here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null
                      && ((resources = getResources()) != null)) {
                    // Stored in the field so that CANCEL or onDestroy can cancel it during expand;
                    // type, source, category and format are copied from the current playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.type = playlist.type;
                        expander.source = playlist.source;
                        expander.category = playlist.category;
                        expander.format = playlist.format;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // Cancellation during expand takes precedence over any result it returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is set first; a later save moves the status on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. It is called before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent;

                        expandedIntent = new Intent();
                        expandedIntent.setAction("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.selterix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED.
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdentifier);
                }
            } else if ("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.action.SAVE".equals(action)) {
                Playlist playlist;
                final String filename;

                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra("com.selterix.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if ("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh enough. On cancellation it returns null
     * and leaves the status unchanged; a reported failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;

        // Kept in the field so a CANCEL or onDestroy can set its state while load runs.
        loader = new Playlist.PlaylistLoader();
        playlist = null;
        if (loader != null) {
            try {
                long now;
                long loadTimestamp;
                long age;

                // The time is taken before loading, so age is measured from the start of the job.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    loadTimestamp = loader.lastModified;
                    age = now - loadTimestamp;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The guard broadcasts an error before any loader is created, so a failed SAVE always
        // produces exactly one broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces the field, so a CANCEL during the save
        // reaches this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies are updated; commit writes synchronously, so getStatus sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus value) {
        final SharedPreferences preferences;
        SharedPreferences.Editor preferencesEditor;

        preferences = getSharedPreferences("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(name, value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Reads only the preferences, so it works from any context without a running service; it
     * returns UNKNOWN when no status was ever stored, and valueOf throws for a stored name that is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final SharedPreferences preferences;
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;
        preferences = context.getSharedPreferences("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager", MODE_PRIVATE);
        if (preferences != null
              && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The three checks below read the stored status once each, so they reflect the last setStatus
     * from any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the freshness check, so any saved playlist is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent;

        intent = new Intent("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.action.LOAD", null, context, Audioplayer_1588684417_90e975e8d2_PlaylistManager.class);
        intent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selterix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra is the current field value, so setStatus must run before this is called;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selterix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selterix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The action and broadcast names start with this prefix; the extra keys use a different one.
     */
    static public String getPrefix() {
        return "com.selterix.Audioplayer_1588684417_90e975e8d2.PlaylistManager.";
    }

}
