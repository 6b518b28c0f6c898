/*
 * Builds a screen with a text display above a two-column grid of the playlist's tracks, starts and
 * binds the audio cache service, and asks the playlist manager to load the saved playlist.
 * Playlist broadcasts set `playlist` and refresh the grid, while the service connection sets
 * `cache`. A tap passes the track's full URI, the playlist source plus the track path, to a
 * ResultLoader, and a long press shows the progress dialog (id 3) and reads metadata off the main
 * thread. Grid items exist only once a playlist is shown, so the handlers that read
 * `playlist.source` never run before one arrives.
 */
package com.selterix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: a grid of the playlist's tracks. A tap loads the track through the audio
 * cache and plays it; a long press shows the track's info.
 * <p>
 * The callbacks of this screen live in the classes Audioplayer_1588684687_4806c04aa2$16 to $19,
 * so this class declares no anonymous classes, whose names would clash with them.
 */
public class Audioplayer_1588684687_4806c04aa2 extends Activity {

    /**
     * The playlist file goes to the playlist manager, and the cache file name goes to the cache
     * service's switchCache once it is bound.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache";

    private static final String PLAYLIST_PREFIX = Audioplayer_1588684687_4806c04aa2_PlaylistManager.getActionPrefix();
    private static final String EXTRA_PREFIX = "com.selterix.PlaylistManager.extra.";

    // the last load error, shown to the user
    String errorMessage;

    // the track info shown by dialog 2
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    String comment = "";
    String path = "";
    boolean showInfoDialog;

    /**
     * This stays null until the service connects and becomes null again on disconnect, so every
     * reader checks it first.
     */
    AudioCacheApi cache;
    Playlist playlist;
    RecyclerView grid;
    TextView display;
    /**
     * These are fields so that onDestroy can unbind and unregister the same instances that
     * onCreate registered.
     */
    private final CacheConnection connection = new CacheConnection();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        display = new TextView(this);
        layout.addView(display);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new TrackAdapter());
        // A height of 0 with weight 1 makes the grid fill the space left below the display.
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // The service is started as well as bound, because a bound-only service is destroyed when
        // its last client unbinds, as happens in onDestroy.
        startService(new Intent("com.selterix.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);

        // The receiver is registered before the load request below, so the manager's reply cannot
        // arrive while nothing is listening.
        IntentFilter filter = new IntentFilter(PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // An intent that carries the DEFAULT category matches a filter only if the filter lists
        // that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1588684687_4806c04aa2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity keeps a created dialog and reuses it, so this text reflects the fields as
        // they were when the dialog was first made.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(getString(R.string.track_info, artist, album, genre, comment, path))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Plays the loaded track. */
    static void onLoadResult(Audioplayer_1588684687_4806c04aa2 player, AudioItem item, LoadResult result) {
        player.display.setText(item.title);
        // The cache result's file is a local path, which AudioService passes to
        // MediaPlayer.setDataSource.
        player.startService(new Intent(AudioService.ACTION_PLAY, null, player, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, result.file));
    }

    /** Blanks the track info. */
    static void clearTrackInfo(Audioplayer_1588684687_4806c04aa2 player) {
        player.title = "";
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.comment = "";
        player.path = "";
        player.showInfoDialog = false;
    }

    /** Shows the track info's title and artist on the screen. */
    static void refreshDisplay(Audioplayer_1588684687_4806c04aa2 player) {
        // For example, title "Song" with artist "" shows "Song", and with artist "X" shows "Song -
        // X".
        player.display.setText(player.artist.isEmpty() ? player.title : player.title + " - " + player.artist);
    }

    /** Drops the last track info dialog, so that the next one is made from the current fields. */
    static void prepareDialog(Audioplayer_1588684687_4806c04aa2 player) {
        // Removing the kept instance makes the next showDialog(2) call onCreateDialog again, so
        // the dialog is rebuilt from the current fields.
        player.removeDialog(2);
    }

    void loadTrack(AudioItem item) {
        // Before the service binds, a tap does nothing.
        if (cache == null) {
            return;
        }
        // Clearing the message means showError shows only a message set during this load; with
        // null it does nothing.
        errorMessage = null;
        new ResultLoader(this, cache, new Audioplayer_1588684687_4806c04aa2$16(this, item), this::showError)
                .load(playlist.source + item.path);
    }

    private void showError() {
        if (errorMessage != null) {
            display.setText(errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    void showTrackInfo(AudioItem item) {
        showDialog(3);
        String uri = playlist.source + item.path;
        // A null path, when the cache is unbound or the track is not cached, makes doInBackground
        // skip the retriever.
        new TrackInfoTask(item).execute(cache != null && cache.isCached(uri) ? cache.getLocalPath(uri) : null);
    }

    /**
     * extractMetadata returns null when the file lacks that key.
     */
    private static String orEmpty(String text) {
        return text != null ? text : "";
    }

    void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole grid is rebound because the new track list may differ in length.
        grid.getAdapter().notifyDataSetChanged();
    }

    private List<AudioItem> tracks() {
        // The empty list lets the adapter report zero items before any playlist arrives.
        return playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
    }

    /** Takes the bound audio cache and switches it to the player's cache file. */
    private class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes that the service returns a ServiceBinder whose service implements
            // AudioCacheApi; any other binder throws a ClassCastException.
            cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // This runs on every connection, including a reconnect after the service died, so the
            // cache file is chosen again each time.
            cache.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    }

    /**
     * Shows the playlist that the manager loaded or expanded. On the first run there is no saved
     * playlist: the base playlist is expanded from the resources and saved.
     */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                Playlist base = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
                base.source = getString(R.string.playlist_source);
                Audioplayer_1588684687_4806c04aa2_PlaylistManager.setLoadedPlaylist(base);
                startService(new Intent(PLAYLIST_PREFIX + "action.EXPAND", null, context,
                        Audioplayer_1588684687_4806c04aa2_PlaylistManager.class)
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Both LOADED and EXPANDED read the playlist stored in the manager rather than
                // taking it from the intent's extras.
                showPlaylist(Audioplayer_1588684687_4806c04aa2_PlaylistManager.getLoadedPlaylist());
            }
        }
    }

    /**
     * Reads the track info of a cached file off the main thread with MediaMetadataRetriever, then
     * shows it on the main thread. An uncached track (no file) shows its title and path only.
     */
    private class TrackInfoTask extends AsyncTask<String, Void, Runnable> {
        private final AudioItem item;

        TrackInfoTask(AudioItem item) {
            this.item = item;
        }

        @Override
        protected Runnable doInBackground(String... localPath) {
            if (localPath[0] == null) {
                return new Audioplayer_1588684687_4806c04aa2$18(Audioplayer_1588684687_4806c04aa2.this, item);
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An unreadable file makes setDataSource throw an IllegalArgumentException, which
                // the RuntimeException catch below turns into $19.
                retriever.setDataSource(localPath[0]);
                TrackInfo trackInfo = new TrackInfo(
                        orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                        orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                        orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)));
                DialogCallback callback = new Audioplayer_1588684687_4806c04aa2$17(Audioplayer_1588684687_4806c04aa2.this, item);
                // Only the Runnable is built on the worker thread; the callback itself runs later
                // in onPostExecute on the main thread.
                return () -> callback.onResult(trackInfo);
            } catch (RuntimeException ex) {
                return new Audioplayer_1588684687_4806c04aa2$19(Audioplayer_1588684687_4806c04aa2.this);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    // nothing was opened
                }
            }
        }

        @Override
        protected void onPostExecute(Runnable show) {
            // AsyncTask calls this on the main thread, so each of the three kinds of Runnable can
            // touch views.
            show.run();
        }
    }

    /** One text view per track, showing its title. */
    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // The padding is given in pixels, not dp.
            view.setPadding(24, 24, 24, 24);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks().get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Holders are reused for other positions, so both listeners are set again on every
            // bind to capture this position's item.
            view.setOnClickListener(v -> loadTrack(item));
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks().size();
        }
    }

    private static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }
}
