/*
 * Drives the player activity under Robolectric against a local HTTP server. The server answers any
 * path with "audio of " plus the path as audio/mpeg, or with a 404 when the path contains
 * "missing". savePlaylist writes the playlist file the activity reads at start, with track paths
 * relative to the server's address. launch() builds the activity, settles, and lays out its grid
 * at 1000 by 1000, so titles() and track() can read its children by position. Tests then click or
 * long-click those children and check the cache, AudioService, the display text, toasts and
 * dialogs.
 */
package com.selterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HttpServer server;

    @Before
    public void serveTracks() throws Exception {
        AndroidSystem.app();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path containing "missing" gets a 404 with no body, since the length is -1. Closing
            // the body stream through try-with-resources ends the exchange in both cases.
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            byte[] body = ("audio of " + exchange.getRequestURI().getPath()).getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Audioplayer_1588684687_4806c04aa2 launch() {
        Audioplayer_1588684687_4806c04aa2 player =
                Robolectric.buildActivity(Audioplayer_1588684687_4806c04aa2.class).setup().get();
        AndroidSystem.settle();
        // The grid is measured and laid out so that its children can be read by position.
        player.grid.measure(0, 0);
        player.grid.layout(0, 0, 1000, 1000);
        return player;
    }

    // Saves, through Playlist's own save, the playlist the player starts from.
    private void savePlaylist(String... paths) throws Exception {
        List<AudioItem> tracks = new ArrayList<>();
        for (String path : paths) {
            tracks.add(new AudioItem("Title " + path, path, "", "audio/mpeg"));
        }
        Playlist playlist = new Playlist("test", "Test", tracks);
        // source is the server root, so a track path such as "two.mp3" becomes the URI the cache
        // is keyed by, as tapDownloadsAndPlays builds it.
        playlist.source = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Saved under the activity's PLAYLIST_FILE, so launch() starts from this playlist rather
        // than the resource tracks.
        new Playlist.PlaylistLoader(playlist).save(AndroidSystem.app(), Audioplayer_1588684687_4806c04aa2.PLAYLIST_FILE);
    }

    private static List<String> titles(Audioplayer_1588684687_4806c04aa2 player) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < player.grid.getChildCount(); i++) {
            titles.add(((TextView) player.grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static View track(Audioplayer_1588684687_4806c04aa2 player, int position) {
        return player.grid.getChildAt(position);
    }

    // The first run expands the resources' tracks and saves them; the next start loads them.
    @Test
    public void firstRunExpandsThenNextStartLoads() {
        ActivityController<Audioplayer_1588684687_4806c04aa2> first =
                Robolectric.buildActivity(Audioplayer_1588684687_4806c04aa2.class).setup();
        AndroidSystem.settle();
        first.get().grid.measure(0, 0);
        first.get().grid.layout(0, 0, 1000, 1000);
        // With no saved playlist file, the first start shows the three resource titles and writes
        // the file. After destroy, the next start shows the same titles with status FRESH.
        assertEquals(Arrays.asList("Morning", "River", "Night"), titles(first.get()));
        assertTrue(AndroidSystem.app().getFileStreamPath(Audioplayer_1588684687_4806c04aa2.PLAYLIST_FILE).exists());
        first.pause().stop().destroy();
        AndroidSystem.settle();

        Audioplayer_1588684687_4806c04aa2 next = launch();
        assertEquals(Arrays.asList("Morning", "River", "Night"), titles(next));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588684687_4806c04aa2_PlaylistManager.readStatus(next));
    }

    // A tap downloads the track from the server and AudioService plays it.
    @Test
    public void tapDownloadsAndPlays() throws Exception {
        savePlaylist("one.mp3", "two.mp3");
        Audioplayer_1588684687_4806c04aa2 player = launch();
        // Position 1 is two.mp3. The tap must download it, start AudioService playing, and show
        // its title with no error.
        track(player, 1).performClick();
        AndroidSystem.settle();

        AudioService audio = AndroidSystem.service(AudioService.class);
        assertNotNull(audio);
        assertTrue(audio.player.isPlaying());
        String uri = player.playlist.source + "two.mp3";
        assertTrue(player.cache.isCached(uri));
        assertEquals("Title two.mp3", player.display.getText().toString());
        assertNull(player.errorMessage);
    }

    // A refused download (no storage) and a failed one (404) keep and show their error.
    @Test
    public void loadErrorsAreKeptAndShown() throws Exception {
        savePlaylist("missing.mp3");
        Audioplayer_1588684687_4806c04aa2 player = launch();
        // Storage is unmounted only after launch, so only the tap's download is refused. The error
        // is kept in errorMessage and shown as the latest toast.
        AndroidSystem.setStorageMounted(false);
        track(player, 0).performClick();
        AndroidSystem.settle();
        assertNotNull(player.errorMessage);
        assertEquals(player.errorMessage, ShadowToast.getTextOfLatestToast());

        AndroidSystem.setStorageMounted(true);
        // With storage back, the 404 for missing.mp3 becomes the error and is shown in the
        // display, and AudioService is never started.
        track(player, 0).performClick();
        AndroidSystem.settle();
        assertTrue(player.errorMessage, player.errorMessage.contains("404"));
        assertEquals(player.errorMessage, player.display.getText().toString());
        assertNull(AndroidSystem.service(AudioService.class));
    }

    // A long press shows the cached file's tags, or only title and path when not cached.
    @Test
    public void longPressShowsTrackInfo() throws Exception {
        savePlaylist("one.mp3", "two.mp3");
        Audioplayer_1588684687_4806c04aa2 player = launch();
        // Tapping one.mp3 caches it, so it has a local path to attach the tags to.
        track(player, 0).performClick();
        AndroidSystem.settle();
        String localPath = player.cache.getLocalPath(player.playlist.source + "one.mp3");
        // The shadow retriever's metadata is keyed by path, so the dialog shows these tags only if
        // the player reads the cached file's path.
        ShadowMediaMetadataRetriever.addMetadata(localPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(localPath, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(localPath, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        track(player, 0).performLongClick();
        AndroidSystem.settle();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Title one.mp3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The message is the track_info string with artist, album, genre, an empty fourth value
        // and the file name. For the uncached two.mp3 all four values are empty.
        assertEquals(player.getString(R.string.track_info, "Ann", "Blue", "Jazz", "", "one.mp3"), message);

        track(player, 1).performLongClick();
        AndroidSystem.settle();
        message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Title two.mp3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(player.getString(R.string.track_info, "", "", "", "", "two.mp3"), message);
    }

    // On a large screen the grid keeps the asked columns or takes more by the same rule.
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenGridColumns() {
        Audioplayer_1588684687_4806c04aa2 player = launch();
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) player.grid.getLayoutManager();
        // At launch's 1000-pixel width, asking for 3 columns gives 3; after a layout at 2400
        // pixels wide, the same call gives 6.
        assertEquals(3, manager.calculateSpanCount(3));
        player.grid.layout(0, 0, 2400, 800);
        assertEquals(6, manager.calculateSpanCount(3));
    }
}
