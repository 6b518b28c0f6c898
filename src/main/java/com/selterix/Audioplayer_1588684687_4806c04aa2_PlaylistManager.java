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

/**
 * An {@link IntentService} subclass for managing the loading, expanding,
 * and saving of playlists.
 * <p>
 * Activities communicate with this service using an {@link Intent} with an
 * action name prefixed with {@link #ACTION_PREFIX}.
 * <p>
 * To load a playlist, use an intent with action {@link #ACTION_LOAD}, and
 * specify the filename in the string extra {@link #EXTRA_FILENAME}.
 * <p>
 * To expand the loaded playlist's track list, use an intent with action
 * {@link #ACTION_EXPAND} and the resource IDs of the track arrays.
 * <p>
 * To save a playlist, use an intent with action {@link #ACTION_SAVE},
 * specify the string extra {@link #EXTRA_FILENAME}, and ensure that the
 * playlist to save is set as the
 * {@link #setLoadedPlaylist(com.selterix.Playlist) loaded Playlist}.
 * <p>
 * Broadcast intents are used for communicating the outcome of load, expand
 * and save operations.
 * <p>
 * The status of the playlist manager is stored in a string shared preference.
 */
public class Audioplayer_1588684687_4806c04aa2_PlaylistManager extends IntentService {

    /** The prefix of the intent actions handled and broadcast by this service. */
    private static final String ACTION_PREFIX = "com.selterix.Audioplayer_1588684687_4806c04aa2.PlaylistManager.";

    /**
     * Senders and receivers must use these exact strings. Requests use the ACTION_ names, and
     * results come back under the BROADCAST_ names.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions. Receivers must match these strings
     * exactly, not ones built from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.selterix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selterix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.selterix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.selterix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.selterix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selterix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selterix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selterix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selterix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The default maximum age of a playlist file to load (one day). */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /** The shared preference for storing the status of this service. */
    private static final String PREFS = "com.selterix.Audioplayer_1588684687_4806c04aa2.PlaylistManager";

    /** The status's shared preference key. */
    private static final String PREF_STATUS_KEY = "STATUS";

    /** The {@code IntentService} constructor argument. */
    private static final String SERVICE_NAME = "Audioplayer_1588684687_4806c04aa2_PlaylistManager";

    /** The playlist that has been loaded. */
    private static Playlist loadedPlaylist;

    /** The loader used by the current load or save operation. */
    private volatile Playlist.PlaylistLoader loader;

    /** The expander used by the current expand operation. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Global cancel flag.
     *
     * Lets the {@link #onStartCommand(Intent, int, int)} method signal the
     * {@code onHandleIntent} thread that it should cancel its current operation.
     */
    private volatile boolean cancelled;

    /** The broadcast manager; used by this service to send local broadcasts. */
    private LocalBroadcastManager broadcaster;

    /** The current status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audioplayer_1588684687_4806c04aa2_PlaylistManager() {
        // IntentService uses this name for its single worker thread, so all requests run one at a
        // time in arrival order.
        super(SERVICE_NAME);
    }

    /**
     * Setter for the currently loaded playlist.
     *
     * @param playlist a playlist.
     */
    /* package */ static void setLoadedPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives any one service instance. ACTION_SAVE
        // writes whatever is set here.
        loadedPlaylist = playlist;
    }

    /**
     * Getter for the currently loaded playlist.
     *
     * @return a playlist.
     */
    /* package */ static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted on destroy. Only loads, and the expander below,
        // are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
                // Tell the running loader to stop
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread. That
        // is why the flag and the loader and expander fields are volatile.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            // Signal the worker thread (onHandleIntent) to cancel its current operation
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued for the worker. onHandleIntent has no branch for
        // ACTION_CANCEL, so it is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The {@code IntentService} callback for handling asynchronous requests that
     * were delivered to this manager.
     *
     * If the request is to load or save a playlist, the passed-in {@link Intent}
     * will contain the name of the file to load from/save to.
     * <p>
     * If the request is to expand a playlist's track list, the passed-in
     * {@link Intent} will contain the resource IDs (integer) of the arrays
     * containing the information about the tracks.
     * <p>
     * The {@link Intent} may also include the boolean extra
     * {@link #EXTRA_SAVE_AFTER_EXPANDING}, with a "true" value indicating that
     * the expanded playlist should then be saved to the file named by the
     * {@link #EXTRA_FILENAME} extra.
     *
     * @param intent a request sent as an {@link Intent}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default limit is one day. createLoadIntent passes 0, which turns the age check
            // off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            Playlist playlist = null;

            // A null or empty name reports ERROR_LOADING without creating a loader.
            if ((null != fileName) && !"".equals(fileName)) {
                playlist = loadPlaylist(fileName, maxAgeMillis);

                // A cancel may arrive while the load runs, so the flags are checked afterwards.
                // Any one of the three counts. The playlist is then dropped and the loaded
                // playlist is left unchanged.
                if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // A null result here means STALE, NOT_FOUND or ERROR_LOADING. The status name in the
            // broadcast tells receivers which one.
            if (null != playlist) {
                if (null != playlist) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is set before the broadcast, so receivers calling
                    // getLoadedPlaylist() get the new one.
                    setLoadedPlaylist(playlist);
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent2);
                }
            } else {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent2);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once into a local, so a concurrent setLoadedPlaylist cannot
            // change the playlist mid-expansion.
            final Playlist playlist = loadedPlaylist;

            if (null != playlist) {
                final String playlistId = playlist.id;
                // All four IDs must be supplied. A missing extra yields 0, which is not a valid
                // resource ID, and getStringArray would throw on it.
                final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test. savePlaylist then reports ERROR_SAVING
                // instead of writing.
                final boolean saveAfterExpandingPlaylist = (!"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    final Resources resources = this.getResources();

                    if (null != resources) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it from the main thread.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (null != this.expander) {
                            final String[]
                                    trackFiles = resources.getStringArray(trackFilesResId),
                                    trackTitles = resources.getStringArray(trackTitlesResId),
                                    trackDescriptions = resources.getStringArray(trackDescriptionsResId),
                                    trackTypeSettings = resources.getStringArray(trackTypesResId);

                            // Carry the playlist's attributes over to the expander
                            this.expander.type = playlist.type;
                            this.expander.source = playlist.source;
                            this.expander.category = playlist.category;
                            this.expander.format = playlist.format;

                            expandedPlaylist = this.expander.expand(
                                    trackFiles, trackTitles, trackDescriptions,
                                    trackTypeSettings).toPlaylist();
                        }
                    }
                }

                // Cancellation is checked whatever expand returned, so a cancelled expansion never
                // replaces the loaded playlist or triggers a save.
                if ((null != this.expander) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let AudioService know about the track list expansion
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the loaded one before the broadcast, so a
                        // later ACTION_SAVE writes the expanded track list.
                        setLoadedPlaylist(expandedPlaylist);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                    }

                    // The save runs on this worker thread after the broadcast. The status goes
                    // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpandingPlaylist) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With no playlist loaded there is nothing to expand. The error broadcast then
                // carries neither a file name nor an ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING must be set before the save starts. onDestroy reads it to leave a running
            // save alone.
            setStatus(PlaylistStatus.SAVING);

            // This saves whatever is currently loaded. Callers must call setLoadedPlaylist first.
            final Playlist playlist = loadedPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        }
    }

    /**
     * Loads a playlist from the file of the given name.
     *
     * The playlist is not loaded if the file's timestamp is too old (i.e., a
     * negative age or an age higher than the given {@code maxAgeMillis}
     * argument, when that argument is positive).
     *
     * @param fileName the name of the playlist file.
     * @param maxAgeMillis the maximum age until which loading should be allowed.
     * @return the loaded Playlist object, or null if it could not be created.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is kept in a field so a cancel on the main thread can set its state while
        // load() runs.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the age.
                final long nowMillis = System.currentTimeMillis();

                loader.load(this, fileName);

                // Returns null. On cancel, the caller reports CANCELLED_LOADING; a failure is
                // ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Example: now = 100,000,000 and lastModified = 10,000,000 gives an age of
                // 90,000,000 ms. That exceeds the default 86,400,000, so the file is STALE. With
                // maxAgeMillis <= 0, any age is accepted.
                final long ageMillis = nowMillis - loader.lastModified;  // negative value means invalid timestamp
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified only of fresh playlists. Stale ones are never
                    // created.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given playlist to a file of the given name.
     *
     * @param playlist the playlist whose contents are to be saved to a file.
     * @param fileName the filename (including extension) with which the playlist
     *                 should be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or file name reports ERROR_SAVING and broadcasts the error without
        // touching any file.
        if ((null == playlist) || (null == fileName) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the load field, so the cancel paths in onStartCommand and onDestroy reach
        // the saving loader too.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader) {
            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets this manager's status.
     *
     * @param status the new status value.
     */
    private void setStatus(PlaylistStatus status) {
        // Both the field and the preference are updated. The static status helpers read only the
        // preference, so they work without a service instance.
        this.status = status;
        putStatus(PREF_STATUS_KEY, status);
    }

    /**
     * Writes a status to shared preferences.
     *
     * @param key the preference key.
     * @param value the preference value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);

        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                // commit() writes synchronously. This is acceptable because setStatus is only
                // reached from the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads this manager's status from preferences.
     *
     * @param context a context.
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if no status
     *     is stored.
     */
    /* package */ static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);

        if (null != settings && settings.contains(PREF_STATUS_KEY)) {
            // Values are stored with name(), so valueOf round-trips. Renaming a PlaylistStatus
            // constant would make a previously stored value throw IllegalArgumentException here.
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Checks if this manager is expanding a playlist's track list.
     *
     * @param context a context.
     * @return true if this manager is expanding a playlist's track list, false
     *     otherwise.
     */
    /* package */ static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Checks if this manager is loading or expanding.
     *
     * @param context a context.
     * @return true if this manager is either loading or expanding, false
     *     otherwise.
     */
    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Checks if this manager is saving or expanding.
     *
     * @param context a context.
     * @return true if this manager is either saving or expanding, false
     *     otherwise.
     */
    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context a context.
     * @param fileName the name of the file to be loaded.
     * @return the intent, with no extras beside fileName and maxAgeMillis.
     */
    /* package */ static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588684687_4806c04aa2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check in loadPlaylist, so the file loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
        return intent;
    }

    /**
     * Sends the {@link #BROADCAST_PLAYLIST_SAVED} broadcast to the registered receivers
     * of this app.
     *
     * @param fileName the name of the playlist file.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the {@link #BROADCAST_PLAYLIST_ERROR} broadcast to the registered receivers
     * of this app.
     *
     * @param fileName the name of the playlist file (may be null).
     * @param playlistId the ID of the playlist whose track list could not be expanded (may be null).
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancel from a loading, expanding or saving error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) intent.putExtra(EXTRA_FILENAME, fileName);
        if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the namespace prefix for the {@link Intent} actions that can
     * be sent to this playlist manager.
     *
     * @return the prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
