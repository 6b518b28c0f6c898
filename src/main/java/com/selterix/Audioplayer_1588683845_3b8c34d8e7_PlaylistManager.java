/*
 * Loads, expands and saves a playlist on the worker thread of an intent service, keeping the
 * result in a static currentPlaylist that other classes read. onHandleIntent dispatches on the
 * LOAD, EXPAND and SAVE actions. Every step records a PlaylistStatus both in a volatile field and
 * in shared preferences, so static helpers such as isLoadingOrExpanding can read progress from any
 * context. Outcomes go out as local broadcasts carrying the status name and a file name or
 * playlist id. EXPAND works on currentPlaylist, which a prior load or setCurrentPlaylist must have
 * set. A CANCEL action is handled on the main thread in onStartCommand, which flags the running
 * loader and expander.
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

public class Audioplayer_1588683845_3b8c34d8e7_PlaylistManager extends IntentService
{
  /**
   * Written by a CANCEL on the main thread and read on the worker thread, hence volatile; nothing
   * here resets it, so it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Last step reached; setStatus mirrors it to shared preferences, and every error and not-loaded
   * broadcast sends its name, so it must be set before those broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field rather than a local so the main thread can cancel a running load or save; each
   * load and each save replaces it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives a service instance and is visible to other classes; here it is replaced
   * only after a successful load or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1588683845_3b8c34d8e7_PlaylistManager()
  {
    super("Audioplayer_1588683845_3b8c34d8e7_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, and onCreate runs before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left running so the file write is not cut short; an expansion or
    // preparation in progress is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving()))) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isExpanding()) || (this.playlistExpander.isPreparing()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent runs queued on the worker, so
    // handling CANCEL here reaches work already in progress; super still queues the CANCEL intent,
    // and onHandleIntent matches no branch for it.
    if ((intent != null) && ("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.selterix.PlaylistManager.extra.FILENAME");
        // Defaults to one day: 86,400,000 ms is 24 h × 3,600,000 ms. A value of 0 or less turns
        // off the age check in loadPlaylist, which createLoadIntent relies on.
        long maxAgeMillis = intent.getLongExtra("com.selterix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Any of the three cancellation flags overrides the load result and reports
        // CANCELLED_LOADING through the error broadcast, not the not-loaded one.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so a receiver calling getCurrentPlaylist already sees the
            // new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.selterix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra("com.selterix.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // All four array ids must be supplied: the default 0 is not a resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.selterix.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.selterix.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.selterix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.selterix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.selterix.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs the boolean extra, and an empty file name turns it off;
          // savePlaylist separately rejects a null name with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.selterix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander goes into the field before expanding so onStartCommand and onDestroy
              // can cancel it; type, source, category and format are copied from the source
              // playlist before expand runs.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.type = sourcePlaylist.type;
                this.playlistExpander.source = sourcePlaylist.source;
                this.playlistExpander.category = sourcePlaylist.category;
                this.playlistExpander.format = sourcePlaylist.format;
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }
          // The expander can be cancelled from the main thread during expand. Its result is
          // then discarded and currentPlaylist is kept.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, before currentPlaylist is replaced by it.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.selterix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save follows the expanded broadcast, so listeners get PLAYLIST_EXPANDED before
            // PLAYLIST_SAVED or an error, and the stored status moves from EXPANDED to SAVING,
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached only when there is no current playlist, so the error carries neither a file name
        // nor a playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a null or empty file name ends in ERROR_SAVING with an error
        // broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.selterix.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the age check
   * passes; otherwise it returns null, with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
   * load leaves the status at LOADING and is reported by the caller's cancellation check.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null) {
      try
      {
        // Taken before loading so the time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Example: with the default maximum of 86,400,000 ms, a file last modified 90,000,000 ms
          // before now has an age of 90,000,000, which exceeds the limit and gives STALE.
          long age = now - this.playlistLoader.lastModified;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // Caught before IOException, of which it is a subclass, so a missing file is reported as
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes the playlist through a new loader wrapped around it, stored in the field so
   * cancellation can reach it. Success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist,
   * a null or empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null) {
        return;
      }
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // Field and preferences change together; commit writes synchronously, so readStatus elsewhere
    // sees the new value once this returns.
    this.status = newStatus;
    persistStatus("STATUS", newStatus);
  }

  private void persistStatus(String key, PlaylistStatus value)
  {
    // readStatus must use the same file name.
    SharedPreferences sharedPreferences = getSharedPreferences("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the status last written by setStatus from the same preferences file, so it works without
   * a running service; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Passes a maximum age of 0, so the loaded file is never rejected as stale.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.action.LOAD", null, context, Audioplayer_1588683845_3b8c34d8e7_PlaylistManager.class);
    intent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.selterix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status name is always sent, while the file name and playlist id are added only when
   * non-null, so receivers must allow for either being absent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selterix.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.selterix.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.selterix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    // Common prefix of every action and broadcast name in this class, though not of the extra
    // keys.
    return "com.selterix.Audioplayer_1588683845_3b8c34d8e7.PlaylistManager.";
  }
}
