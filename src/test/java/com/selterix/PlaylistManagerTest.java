/*
 * Exercises the playlist manager service end to end under Robolectric: each test starts a request
 * intent, lets AndroidSystem settle the queued work, then checks the local broadcasts it caused,
 * the status readStatus reports, the manager's static loaded playlist and the static playlist
 * field of AudioService. setUp clears every static playlist before each test and registers a
 * receiver that collects broadcasts into received, which run clears before each request and extra
 * reads from its last element. Playlists are compared through tracks, a flat text form. The three
 * earlier managers are driven with their own action prefixes but the same extra keys.
 */
package com.selterix;

import static com.selterix.Audioplayer_1588684687_4806c04aa2_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this fixed text plus a name such as FILENAME or STATUS, while actions and
     * broadcasts are built from PREFIX, so the two are kept separately.
     */
    private static final String EXTRA = "com.selterix.PlaylistManager.extra.";
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name, taken
     * from the statically imported manager.
     */
    private static final String PREFIX = getActionPrefix();

    private Application app;
    /**
     * Filled in delivery order by every receiver that listen registers; cancelDuringLoad relies on
     * that order.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = AndroidSystem.app();
        // the managers' and AudioService's playlists are static and outlive a test
        setLoadedPlaylist(null);
        Audioplayer_1588683845_3b8c34d8e7_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1588684182_0cd3e3f2af_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1588684417_90e975e8d2_PlaylistManager.setCurrentPlaylist(null);
        // The field is reset by reflection, the same way the tests later read it.
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        listen(PREFIX);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // A filter rejects any intent carrying a category the filter lacks, so the default
        // category is added in case broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Four playlist broadcasts, for example PREFIX + "broadcast.PLAYLIST_LOADED", plus ERROR
        // below.
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(prefix + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Explicit intent to the app's manager class; a null fileName is passed as a null FILENAME
     * extra, as expand(null) does.
     */
    private Intent request(String action, String fileName) {
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1588684687_4806c04aa2_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // The four array ids from which EXPAND builds tracks; errorPaths replaces one of them to
        // make the lengths differ.
        return request("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Starts the request, settles, and returns the broadcasts it caused. */
    private List<String> run(Intent intent) {
        // Cleared first so only this request's broadcasts are counted.
        received.clear();
        app.startService(intent);
        // received is read right after settle returns, so a broadcast delivered later would be
        // missed.
        AndroidSystem.settle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            // Keeps the text after the last dot: PREFIX + "broadcast.PLAYLIST_LOADED" gives
            // "PLAYLIST_LOADED", and the error broadcast gives "ERROR".
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private String extra(String name) {
        // Reads from the most recent broadcast; with none received this throws
        // IndexOutOfBoundsException.
        return received.get(received.size() - 1).getStringExtra(EXTRA + name);
    }

    private static String tracks(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.source);
        for (AudioItem item : playlist.tracks) {
            text.append('|').append(item.title).append(',').append(item.path).append(',')
                    .append(item.description).append(',').append(item.type);
        }
        return text.toString();
    }

    /** Saves a two-track playlist to the file through the manager. */
    private Playlist save(String fileName) {
        Playlist playlist = new Playlist("mix", "Mix", Arrays.asList(
                new AudioItem("One", "one.mp3", "First", "audio/mpeg"),
                new AudioItem("Two", "two.ogg", "Second", "audio/ogg")));
        playlist.source = "http://127.0.0.1/tracks/";
        // SAVE writes whatever is loaded, so it is set first and cleared afterwards, leaving a
        // later load to show only what the file held.
        setLoadedPlaylist(playlist);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(request("SAVE", fileName)));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        setLoadedPlaylist(null);
        return playlist;
    }

    // SAVE writes the loaded playlist; a load gives FRESH, PLAYLIST_LOADED, the tracks, and tells AudioService.
    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = save("mix.json");
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(createLoadIntent(app, "mix.json")));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertEquals("mix", extra("PLAYLIST_ID"));
        Playlist loaded = getLoadedPlaylist();
        assertEquals(tracks(saved), tracks(loaded));
        // The load hands AudioService the very object the manager holds, not a copy.
        assertSame(loaded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    // A playlist saved longer ago than MAX_AGE_MILLISECS is STALE; createLoadIntent's 0 accepts it.
    @Test
    public void oldPlaylistIsStale() throws Exception {
        save("mix.json");
        // the app reads the real clock, which Robolectric does not pause: let 2 ms pass
        long savedBy = System.currentTimeMillis();
        // With MAX_AGE_MILLISECS of 1, waiting until at least 2 ms after the save puts the file's
        // age past the limit.
        while (System.currentTimeMillis() < savedBy + 2) {
            Thread.sleep(1);
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"),
                run(request("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("STALE", extra("STATUS"));
        assertEquals(PlaylistStatus.STALE, readStatus(app));
        assertNull(getLoadedPlaylist());
        assertNull(ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // A stale result leaves the file in place, so loading it again without an age limit
        // succeeds.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(createLoadIntent(app, "mix.json")));
    }

    // A missing file is NOT_FOUND; an empty file name is an ERROR with ERROR_LOADING.
    @Test
    public void missingFileAndEmptyName() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(request("LOAD", "missing.json")));
        assertEquals("NOT_FOUND", extra("STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));
        // An empty name yields an ERROR broadcast, whereas a missing file yields
        // PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR"), run(request("LOAD", "")));
        assertEquals("ERROR_LOADING", extra("STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    // EXPAND builds the tracks from the arrays, tells AudioService, and with SAVE_AFTER_EXPANDING saves them.
    @Test
    public void expandThenSave() {
        Playlist playlist = new Playlist("first", "First start");
        playlist.source = "http://127.0.0.1/tracks/";
        setLoadedPlaylist(playlist);
        // AudioService first holds the unexpanded playlist; the assertSame below checks it holds
        // the loaded one after expanding.
        AudioService.onPlaylistLoaded(playlist);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(expand("first.json")));
        assertEquals(PlaylistStatus.EXPANDED, readStatus(app));
        assertEquals("first", extra("PLAYLIST_ID"));
        assertSame(getLoadedPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // A plain EXPAND writes no file even though a file name is given.
        assertFalse(app.getFileStreamPath("first.json").exists());
        // Three tracks from the resource arrays, with the id and source kept from the loaded
        // playlist.
        String expected = "first|http://127.0.0.1/tracks/|Morning,morning.mp3,A quiet start,audio/mpeg"
                + "|River,river.mp3,Water and wind,audio/mpeg|Night,night.mp3,The last track,audio/mpeg";
        assertEquals(expected, tracks(getLoadedPlaylist()));

        // With SAVE_AFTER_EXPANDING, both broadcasts arrive, expanded before saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run(expand("first.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        setLoadedPlaylist(null);
        // Reloading from the file shows the saved copy holds the expanded tracks.
        run(createLoadIntent(app, "first.json"));
        assertEquals(expected, tracks(getLoadedPlaylist()));

        setLoadedPlaylist(null);
        // With nothing loaded, EXPAND fails with an error broadcast.
        assertEquals(Arrays.asList("ERROR"), run(expand("first.json")));
        assertEquals("ERROR_EXPANDING", extra("STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
    }

    // CANCEL while the reader is blocked on the playlist file ends in CANCELLED_LOADING, and an
    // EXPAND queued behind it in CANCELLED_EXPANDING.
    @Test
    public void cancelDuringLoad() throws Exception {
        save("mix.json");
        // The saved bytes are kept to be written into the pipe later.
        byte[] json = Files.readAllBytes(app.getFileStreamPath("mix.json").toPath());
        File pipe = app.getFileStreamPath("pipe.json");
        // mkfifo creates a named pipe; opening it for reading blocks until a writer opens it,
        // which holds the load in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        received.clear();
        app.startService(createLoadIntent(app, "pipe.json"));
        // settleMain rather than settle, as the load is meant to stay blocked on the pipe here.
        AndroidSystem.settleMain();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Polls for up to 20 seconds until the load has reached LOADING.
        while (readStatus(app) != PlaylistStatus.LOADING && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(isLoadingOrExpanding(app));
        Playlist playlist = new Playlist("first", "First");
        // The queued EXPAND would act on this playlist; the final assertSame shows the cancel left
        // it as the loaded one.
        setLoadedPlaylist(playlist);
        app.startService(expand(null)); // queued behind the load
        // CANCEL arrives while the load is blocked and the EXPAND is still queued; both are
        // expected to end cancelled.
        app.startService(request("CANCEL", null));
        AndroidSystem.settleMain();

        CountDownLatch written = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            // Opening the pipe for writing blocks until the load opens it for reading, and the
            // write then lets the blocked load finish.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(json);
                written.countDown();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // Daemon, so a writer stuck on the open does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        assertTrue("the load never opened the pipe", written.await(20, TimeUnit.SECONDS));
        AndroidSystem.settle();
        // Exactly two broadcasts: the load's ERROR with CANCELLED_LOADING first, then the expand's
        // with CANCELLED_EXPANDING.
        assertEquals(2, received.size());
        assertEquals(PREFIX + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", extra("STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertSame(playlist, getLoadedPlaylist());
    }

    // The three earlier managers each load, with their own actions, a playlist the app's manager saved, and expand it.
    @Test
    public void earlierManagersLoadSavedPlaylist() {
        String saved = tracks(save("mix.json"));
        // The third manager names these methods getPrefix and getStatus instead of getActionPrefix
        // and readStatus.
        String[] prefixes = {Audioplayer_1588683845_3b8c34d8e7_PlaylistManager.getActionPrefix(),
                Audioplayer_1588684182_0cd3e3f2af_PlaylistManager.getActionPrefix(),
                Audioplayer_1588684417_90e975e8d2_PlaylistManager.getPrefix()};
        Intent[] loads = {Audioplayer_1588683845_3b8c34d8e7_PlaylistManager.createLoadIntent(app, "mix.json"),
                Audioplayer_1588684182_0cd3e3f2af_PlaylistManager.createLoadIntent(app, "mix.json"),
                Audioplayer_1588684417_90e975e8d2_PlaylistManager.createLoadIntent(app, "mix.json")};
        for (int i = 0; i < 3; i++) {
            // Earlier receivers stay registered, so the size check of one also shows each
            // broadcast reached a single receiver.
            listen(prefixes[i]);
            run(loads[i]);
            assertEquals(1, received.size());
            assertEquals(prefixes[i] + "broadcast.PLAYLIST_LOADED", received.get(0).getAction());
            assertEquals("mix", extra("PLAYLIST_ID"));
        }
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588683845_3b8c34d8e7_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588684182_0cd3e3f2af_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588684417_90e975e8d2_PlaylistManager.getStatus(app));
        assertEquals(saved, tracks(Audioplayer_1588683845_3b8c34d8e7_PlaylistManager.getCurrentPlaylist()));
        assertEquals(saved, tracks(Audioplayer_1588684182_0cd3e3f2af_PlaylistManager.getCurrentPlaylist()));
        assertEquals(saved, tracks(Audioplayer_1588684417_90e975e8d2_PlaylistManager.getCurrentPlaylist()));
        // each tells AudioService of the playlist it expanded
        for (int i = 0; i < 3; i++) {
            // Copies the app's expand extras, then retargets the action to that manager's prefix
            // and the component to the one from its load intent.
            run(new Intent(expand(null)).setAction(prefixes[i] + "action.EXPAND").setComponent(loads[i].getComponent()));
            assertEquals(prefixes[i] + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            // "Morning" is the first track of the resource arrays, so AudioService holds the
            // playlist that manager just expanded.
            assertEquals("Morning", ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist").tracks.get(0).title);
        }
    }

    // Arrays of different lengths, an unreadable file, and a SAVE with nothing loaded.
    @Test
    public void errorPaths() throws Exception {
        setLoadedPlaylist(new Playlist("first", "First"));
        assertEquals(Arrays.asList("ERROR"),
                run(expand(null).putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)));
        assertEquals("ERROR_EXPANDING", extra("STATUS"));
        // The error broadcast still carries the playlist id.
        assertEquals("first", extra("PLAYLIST_ID"));
        assertTrue(getLoadedPlaylist().tracks.isEmpty());

        // Truncated JSON gives PLAYLIST_NOT_LOADED with ERROR_LOADING, not the ERROR broadcast an
        // empty name gives.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"tracks\": [".getBytes("UTF-8"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(createLoadIntent(app, "broken.json")));
        assertEquals("ERROR_LOADING", extra("STATUS"));

        setLoadedPlaylist(null);
        // SAVE with nothing loaded fails and creates no file.
        assertEquals(Arrays.asList("ERROR"), run(request("SAVE", "none.json")));
        assertEquals("ERROR_SAVING", extra("STATUS"));
        assertFalse(app.getFileStreamPath("none.json").exists());
    }
}
