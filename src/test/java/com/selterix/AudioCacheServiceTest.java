/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric. Each test starts and binds the
 * service through start(), then drives it two ways: by direct calls, and by action intents sent
 * through startService. It then checks the cache files written to the app's private storage and
 * the local broadcasts the service sent. setUp clears the service's static map registry and
 * registers one receiver that appends every SAVED, LOADED, DELETED, DOWNLOADED and ERROR broadcast
 * to the shared broadcasts list, which received() filters by action. AndroidSystem.settle()
 * follows each step whose effect is asserted. Only the download test runs a local HTTP server,
 * whose handler waits on the release latch.
 */
package com.selterix;

import static com.selterix.CacheItem.Status.DOWNLOADED;
import static com.selterix.CacheItem.Status.QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The service's broadcast actions, action intents and extra keys are these prefixes plus a
     * suffix such as SAVED, SAVE_CACHE or FILENAME; received() and the intent builders append the
     * suffix.
     */
    private static final String BROADCAST = "com.selterix.AudioCache.broadcast.";
    private static final String ACTION = "com.selterix.AudioCache.action.";
    private static final String EXTRA = "com.selterix.extra.";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A single-count latch that holds the HTTP handler's response in the download test until the
     * test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private IBinder binder;
    /**
     * Keeps the binder handed over on bind. start() casts it to ServiceBinder to reach the service
     * instance, and destroySavesChangedCache unbinds with this same connection so that the service
     * can be stopped.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void setUp() {
        app = AndroidSystem.app();
        // the registry of maps is static and would outlive a test
        ReflectionHelpers.setStaticField(AudioCacheService.class, "registeredMaps", null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"SAVED", "LOADED", "DELETED", "DOWNLOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it still be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a handler blocked in await return before stop(0) closes the
        // server.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    // switchCache saves the old file and restores a file's items; SAVE_CACHE saves changes only.
    @Test
    public void switchCacheSavesAndRestoresItems() throws Exception {
        AudioCacheService cache = start();
        cache.switchCache("a");
        AndroidSystem.settle();
        // File "a" does not exist yet, so the map after the switch starts empty.
        assertFalse(cache.hasEntry("k"));
        // Nothing has changed, so the save-if-changed request writes no file and "a" is still
        // absent from disk.
        saveIfChanged();
        assertFalse(app.getFileStreamPath("a").exists());

        // These two calls mark the map as changed, so the following save writes "a" and sends
        // exactly one SAVED naming it in FILENAME.
        cache.setCached("k", true);
        cache.setStatus("k", DOWNLOADED);
        saveIfChanged();
        assertTrue(AudioCacheMap.load(app, "a", 8).isCached("k"));
        assertEquals(1, received("SAVED").size());
        assertEquals("a", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // A second save with no change in between sends no further SAVED, so the count stays at 1.
        saveIfChanged();
        assertEquals(1, received("SAVED").size());

        // k2 is set only in memory. Switching to "b" must write "a" before replacing the map, and
        // reloading "a" from disk shows k2 there as QUEUED.
        cache.setStatus("k2", QUEUED);
        cache.switchCache("b");
        AndroidSystem.settle();
        assertEquals(QUEUED, AudioCacheMap.load(app, "a", 8).getStatus("k2"));
        // The new current map for "b" holds none of the keys of "a".
        assertFalse(cache.hasEntry("k"));

        AudioCacheService.registerMap("a", null); // as after a restart: "a" is only on disk
        cache.switchCache("a");
        AndroidSystem.settle();
        // Both the cached item and the merely queued one come back with their statuses, so the
        // file keeps each item's status, not only its cached flag.
        assertTrue(cache.isCached("k"));
        assertEquals(DOWNLOADED, cache.getCacheItem("k").status);
        assertEquals(QUEUED, cache.getCacheItem("k2").status);
    }

    // LOAD_CACHE reloads the current file, keeping the items set meanwhile.
    @Test
    public void loadCacheReloadsCurrentFile() throws Exception {
        AudioCacheService cache = start();
        cache.switchCache("a");
        AndroidSystem.settle();
        // "mine" exists only in memory, while writeCacheFile puts "theirs" into file "a" without
        // going through the service.
        cache.setStatus("mine", QUEUED);
        writeCacheFile("a", "theirs");
        // After LOAD_CACHE the map holds both the file's cached key and the in-memory QUEUED one,
        // and exactly one LOADED broadcast is sent.
        send(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class));
        assertTrue(cache.isCached("theirs"));
        assertEquals(QUEUED, cache.getCacheItem("mine").status);
        assertEquals(1, received("LOADED").size());
    }

    // loadAndMerge folds an old file into the current map, deletes it, never merges it again.
    @Test
    public void loadAndMergeFoldsOldFileOnce() throws Exception {
        AudioCacheService cache = start();
        cache.switchCache("current");
        AndroidSystem.settle();
        cache.setStatus("mine", QUEUED);
        writeCacheFile("old", "x");
        // Merging "old" adds its cached key x, keeps "mine" and deletes the file "old". The later
        // save then writes x into "current".
        cache.loadAndMerge("old");
        AndroidSystem.settle();
        assertTrue(cache.isCached("x"));
        assertEquals(QUEUED, cache.getCacheItem("mine").status);
        assertFalse(app.getFileStreamPath("old").exists());
        saveIfChanged();
        assertTrue(AudioCacheMap.load(app, "current", 8).isCached("x"));

        // A second loadAndMerge under the same name, even with a new file of that name, adds
        // nothing and leaves the file in place.
        writeCacheFile("old", "y");
        cache.loadAndMerge("old");
        AndroidSystem.settle();
        assertFalse(cache.hasEntry("y"));
        assertTrue(app.getFileStreamPath("old").exists());
    }

    // A full map evicts its least recently used item and deletes that item's file.
    @Test
    public void fullMapEvictsLeastRecentlyUsedItem() throws Exception {
        AudioCacheService cache = start();
        cache.switchCache("a");
        AndroidSystem.settle();
        // cachedTrack creates a real file at each key's local path, so the eviction can be seen
        // deleting it.
        File first = cachedTrack(cache, "http://h/0.mp3");
        File second = cachedTrack(cache, "http://h/1.mp3");
        // This lookup is what moves key 0 ahead. Without it key 0 would be the eldest entry and
        // would be evicted in place of key 1.
        assertTrue(cache.isCached("http://h/0.mp3")); // now used more recently than 1
        // Keys 0 through getDefaultCapacity() make capacity + 1 entries, so exactly one eviction
        // happens. For example, with a capacity of 10, keys 0 and 1 plus keys 2..10 are 11
        // entries. The added keys are not cached and have no files.
        for (int i = 2; i <= AudioCacheService.getDefaultCapacity(); i++) {
            cache.setCached("http://h/" + i + ".mp3", false);
        }
        AndroidSystem.settle();
        List<Intent> deleted = received("DELETED");
        assertEquals(1, deleted.size());
        // The DELETED broadcast carries the evicted URI in FROM_URI and the path of the removed
        // file in TO_PATH.
        assertEquals("http://h/1.mp3", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(second.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(second.exists());
        assertFalse(cache.hasEntry("http://h/1.mp3"));
        assertTrue(first.exists());
        assertTrue(cache.isCached("http://h/0.mp3"));
    }

    // A download ending after its cache file stopped being current is recorded in that file.
    @Test
    public void downloadForFormerCacheIsRecordedInItsFile() throws Exception {
        // Port 0 lets the system pick a free port; the URI is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The response is held until release opens or 20 seconds pass, so the download is
            // still running when the cache switches to "b".
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            byte[] body = {1, 2, 3, 4};
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        AudioCacheService cache = start();
        cache.switchCache("a");
        AndroidSystem.settle();
        assertTrue(cache.download(uri));
        // Only the main looper is settled here, because the handler is still held by the latch;
        // the full settle comes only after the latch opens.
        AndroidSystem.settleMain();
        cache.switchCache("b");
        awaitBroadcast("SAVED"); // "a" saved before the download ends
        // awaitBroadcast has returned, so the save of "a" has already happened before the body is
        // sent.
        release.countDown();
        AndroidSystem.settle();

        // The finished download is reported once and recorded in file "a" as cached and
        // DOWNLOADED, with the 4 body bytes on disk. The current map for "b" gets no entry for it.
        List<Intent> downloaded = received("DOWNLOADED");
        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap a = AudioCacheMap.load(app, "a", 8);
        assertTrue(a.isCached(uri));
        assertEquals(DOWNLOADED, a.getStatus(uri));
        assertEquals(4, new File(cache.getLocalPath(uri)).length());
        assertFalse(cache.hasEntry(uri));
    }

    // Stopping the service saves a changed cache.
    @Test
    public void destroySavesChangedCache() throws Exception {
        AudioCacheService cache = start();
        cache.switchCache("a");
        AndroidSystem.settle();
        cache.setStatus("k", DOWNLOADED);
        // A service bound with BIND_AUTO_CREATE is not destroyed by stopService while the binding
        // lasts, so unbinding comes first; otherwise the save on destroy would never run.
        app.unbindService(connection);
        app.stopService(new Intent(app, AudioCacheService.class));
        AndroidSystem.settle();
        // A null service confirms the destroy has happened before the file is read back.
        assertNull(AndroidSystem.service(AudioCacheService.class));
        assertEquals(DOWNLOADED, AudioCacheMap.load(app, "a", 8).getStatus("k"));
    }

    // AudioCacheMap: in a merge a cached item wins, missing keys are added; each key has its own file.
    @Test
    public void mapMergeRuleAndLocalPaths() {
        AudioCacheMap mine = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        // These calls set up four cases of the merge rule: cached only in other, cached only in
        // mine, cached in both, and present only in other. Sizes 1 and 2 show whose item was kept.
        mine.setSize("cachedThere", 1);
        other.setCached("cachedThere", true);
        other.setSize("cachedThere", 2);
        mine.setCached("cachedHere", true);
        mine.setSize("cachedHere", 1);
        other.setSize("cachedHere", 2);
        mine.setCached("cachedBoth", true);
        mine.setSize("cachedBoth", 1);
        other.setCached("cachedBoth", true);
        other.setSize("cachedBoth", 2);
        other.setSize("onlyThere", 2);
        mine.merge(other);
        // cachedThere takes other's item (size 2, cached). cachedHere and cachedBoth keep mine
        // (size 1), so when both are cached the receiving map's item stays. onlyThere is copied
        // in.
        assertEquals(2, mine.getItem("cachedThere").size);
        assertTrue(mine.isCached("cachedThere"));
        assertEquals(1, mine.getItem("cachedHere").size);
        assertEquals(1, mine.getItem("cachedBoth").size);
        assertEquals(2, mine.getItem("onlyThere").size);

        // A local path depends only on the key, not on the map. Equal keys give equal paths in two
        // maps, keys that differ only in a directory give different paths, and each path lies
        // under getCachePath() and keeps the .mp3 extension.
        String path = mine.getLocalPath("http://h/a/song.mp3");
        assertEquals(path, other.getLocalPath("http://h/a/song.mp3"));
        assertNotEquals(path, mine.getLocalPath("http://h/b/song.mp3"));
        assertTrue(path.startsWith(mine.getCachePath() + "/"));
        assertTrue(path.endsWith(".mp3"));
    }

    // Starts the service and binds it, as the player does.
    private AudioCacheService start() {
        // START comes before the bind. The instance is returned through the binder captured in
        // connection, which is set only after settle.
        app.startService(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        AndroidSystem.settle();
        return (AudioCacheService) ((ServiceBinder<?>) binder).getService();
    }

    /**
     * Every action intent is followed by settle, so the service has handled it before the caller
     * asserts.
     */
    private void send(Intent intent) {
        app.startService(intent);
        AndroidSystem.settle();
    }

    private void saveIfChanged() {
        // With ONLY_IF_CHANGED true, the save writes nothing and sends no SAVED when nothing
        // changed, which the first test relies on.
        send(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    }

    /**
     * Keeps the order in which the broadcasts arrived, so get(0) is the earliest one of that
     * action.
     */
    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private void awaitBroadcast(String name) throws InterruptedException {
        // Polls every 5 ms for up to 20 seconds, settling only the main looper, because the
        // awaited broadcast comes while the download is still blocked. A timeout fails the
        // assertion below.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (received(name).isEmpty() && System.nanoTime() < deadline) {
            AndroidSystem.settleMain();
            Thread.sleep(5);
        }
        assertFalse(received(name).isEmpty());
    }

    private void writeCacheFile(String fileName, String cachedKey) throws IOException {
        // Writes a cache file through AudioCacheMap.save with one cached key, without involving
        // the service.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setCached(cachedKey, true);
        map.save(app, fileName);
    }

    private File cachedTrack(AudioCacheService cache, String key) throws IOException {
        // mkdirs creates the cache directory if needed. createNewFile must return true, so the
        // file must not exist already.
        File file = new File(cache.getLocalPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setCached(key, true);
        return file;
    }
}
