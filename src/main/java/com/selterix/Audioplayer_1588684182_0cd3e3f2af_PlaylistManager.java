/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in a private SharedPreferences file, so other components can poll it through
 * getStatus and the is-helpers without an instance of the service. A load reads a file through a
 * PlaylistLoader and, when fresh enough, becomes the static current playlist; an expand rebuilds
 * that current playlist from four string-array resources with a PlaylistExpander and may chain
 * into a save. Cancel intents are acted on in onStartCommand on the main thread and set volatile
 * state that the worker checks between steps.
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

public class Audioplayer_1588684182_0cd3e3f2af_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the last status, read by the static helpers
	 * from any ContextWrapper.
	 */
	private static final String PLAYLIST_MANAGER_PREF = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager";
	/**
	 * Every action and broadcast name below starts with this prefix; the extra keys use a
	 * different one and do not match it.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.selterix.Audioplayer_1588684182_0cd3e3f2af.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.selterix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selterix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.selterix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selterix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.selterix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selterix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selterix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selterix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selterix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * broadcastError and the not-loaded broadcast send this value, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so a loaded or expanded playlist outlives the intent and the service instance that
	 * produced it; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports a cancel.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1588684182_0cd3e3f2af_PlaylistManager() {
		super("Audioplayer_1588684182_0cd3e3f2af_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone so the write can finish; otherwise a
		// store still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isSaving() || playlistStore.isLoading())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPreparing() || playlistBuilder.isExpanding()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns
			// the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Checked after the load so a cancel that arrives mid-load wins over any result, even
			// a loaded playlist.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
					(playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Cancels were caught above, so status holds what loadPlaylist set, such as NOT_FOUND
			// or STALE, and receivers tell the cases apart by EXTRA_STATUS.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getCurrentPlaylist see the new
				// playlist.
				setCurrentPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String currentPlaylistId = playlist.id;
			Playlist expanded = null;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes the empty test, so with the flag set the save runs and
			// savePlaylist reports ERROR_SAVING.
			boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null){
				Resources rsrcs = getResources();
				if (rsrcs != null) {
					// Kept in the field so a cancel intent or onDestroy can stop it mid-expand; id
					// and title come through the constructor, the other metadata is copied below.
					playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistBuilder != null) {
						// All four ids must name string-array resources; the arrays are handed to
						// expand in this order.
						String[] a_fileNames = rsrcs.getStringArray(filesResId);
						String[] a_titles = rsrcs.getStringArray(titlesResId);
						String[] a_descriptions = rsrcs.getStringArray(descriptionsResId);
						String[] a_trackTypes = rsrcs.getStringArray(trackTypesResId);
						playlistBuilder.type = playlist.type;
						playlistBuilder.source = playlist.source;
						playlistBuilder.category = playlist.category;
						playlistBuilder.format = playlist.format;
						expanded = playlistBuilder.expand(a_fileNames, a_titles, a_descriptions, a_trackTypes).toPlaylist();
					}
				}
			}
			// Checked before the null result so that a cancelled expand reports
			// CANCELLED_EXPANDING even when toPlaylist returned nothing.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService hears of the expanded playlist before it replaces the current one and
			// before the broadcast goes out.
			AudioService.onPlaylistExpanded(expanded);
			if (expanded != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(expanded);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Chains a save of the expanded playlist, so status moves from EXPANDED to SAVING and
			// then SAVED or ERROR_SAVING, with a second broadcast after the expanded one.
			if (save) {
				savePlaylist(expanded, fileName);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or a missing name ends in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error. All but cancel
	 * leave a matching status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Kept in the field so a cancel can mark it while load is still running.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) return null;
				long age = now - playlistStore.lastModified;
				// Example with the one-day default of 86400000: a file modified 90000000 ms before
				// now has age 90000000, which exceeds it, so STALE; a negative age from a future
				// timestamp is also STALE, and a max age of 0 or less skips the test.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist p = playlistStore.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist and broadcasts.
				AudioService.onPlaylistLoaded(p);
				return p;
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so a cancel intent can mark it cancelled; onDestroy skips it because
		// status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return; // should never happen
		try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write, so a broadcast sent afterwards and a poll
		// of the preference agree.
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (pref == null) return;
		SharedPreferences.Editor ed = pref.edit();
		if (ed == null) return;
		ed.putString(key, value.name());
		// commit writes synchronously, so the new status is on disk before the next step runs.
		ed.commit();
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		// No stored status yet gives UNKNOWN; stored names come from setStatus through name(), so
		// valueOf reads them back.
		if (pref == null || !pref.contains(PREF_STATUS)) return status;
		status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers need only a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588684182_0cd3e3f2af_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes the load accept the file however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void broadcastSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Status always goes in; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}
}
