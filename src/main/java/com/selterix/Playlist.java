package com.selterix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its attributes and its tracks. A track's URI is the playlist's source followed by
 * the track's path.
 */
public class Playlist {

    public final String id;
    public final String title;
    public String type;
    public String source;
    public String category;
    public String format;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title) {
        this(id, title, Collections.<AudioItem>emptyList());
    }

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Loads a playlist from, or saves one to, an app's private file, as JSON with the time it was
     * saved. Setting {@link #state} to CANCELLED from another thread stops a load in progress.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;

        /** The time the loaded playlist was saved, in milliseconds since the epoch. */
        public long lastModified;

        private Playlist playlist;

        /** A loader for {@link #load(Context, String)}. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the playlist from the app's private file of that name.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file can't be read.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = object.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                Playlist loaded = new Playlist(object.optString("id", null), object.optString("title", null), tracks);
                loaded.type = object.optString("type", null);
                loaded.source = object.optString("source", null);
                loaded.category = object.optString("category", null);
                loaded.format = object.optString("format", null);
                lastModified = object.getLong("saved");
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException ex) {
                state = LoadState.FAILED;
                throw new IOException(ex);
            } catch (IOException ex) {
                state = LoadState.FAILED;
                throw ex;
            }
        }

        /**
         * @return the playlist that was loaded.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and the current time to the app's private file of that name.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("path", item.path)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                JSONObject object = new JSONObject()
                        .put("saved", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("type", playlist.type)
                        .put("source", playlist.source)
                        .put("category", playlist.category)
                        .put("format", playlist.format)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.SAVED;
            } catch (JSONException | IOException ex) {
                state = LoadState.FAILED;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }
    }

    /**
     * Builds a playlist's track list from four parallel arrays, one track per index.
     */
    public static class PlaylistExpander {

        private enum Stage { PREPARING, EXPANDING, DONE }

        public final String id;
        public final String title;
        public String type;
        public String source;
        public String category;
        public String format;

        private volatile Stage stage = Stage.PREPARING;
        private volatile boolean cancelled;
        private List<AudioItem> tracks;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPreparing() {
            return stage == Stage.PREPARING;
        }

        public boolean isExpanding() {
            return stage == Stage.EXPANDING;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Makes one track of each index of the arrays. Arrays of different lengths make no
         * tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            stage = Stage.EXPANDING;
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < files.length && !cancelled; i++) {
                    list.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                }
                tracks = list;
            }
            stage = Stage.DONE;
            return this;
        }

        /**
         * @return the expanded playlist, or null when cancelled or when the arrays differed in
         *     length.
         */
        public Playlist toPlaylist() {
            if (cancelled || tracks == null) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.type = type;
            playlist.source = source;
            playlist.category = category;
            playlist.format = format;
            return playlist;
        }
    }
}
