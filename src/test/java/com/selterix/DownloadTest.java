/*
 * Runs real downloads through AudioCacheService against a local HTTP server under Robolectric.
 * setUp clears the static map registry and starts the server on a free port, with answer() as its
 * handler. It registers a receiver that collects the DOWNLOADED, ALREADY_IN_CACHE, DELETED, ERROR
 * and STATUS_CHANGE broadcasts into received, starts the service and switches it to cache file
 * "cache". answer() counts requests per path in hits and picks a behaviour from the path prefix.
 * Slow tracks block on slowRelease after opening slowStarted, so tests can act mid-download.
 * find(), statuses() and status() read the results back from the broadcasts and the service's map.
 */
package com.selterix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String CACHE = "com.selterix.AudioCache.";
    private static final String X = "com.selterix.extra.";

    /**
     * Written by the server's handler thread while the test thread reads it, hence a
     * ConcurrentHashMap.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * slowStarted opens once half of a slow body has been sent; slowRelease holds the second half
     * until the test or tearDown opens it, or 10 seconds pass.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        resetStatics();
        app = AndroidSystem.app();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver(received::add), filter("DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE"));
        app.startService(new Intent(CACHE + "action.START", null, app, AudioCacheService.class));
        AndroidSystem.settle();
        service = AndroidSystem.service(AudioCacheService.class);
        service.switchCache("cache");
        AndroidSystem.settle();
        // Clearing drops the broadcasts from the start and the switch, so find() and statuses()
        // see only the test's own.
        received.clear();
    }

    @After
    public void tearDown() {
        // Opening slowRelease before stopping lets a handler blocked mid-body finish.
        slowRelease.countDown();
        server.stop(0);
        resetStatics();
    }

    // The registry is static: maps of earlier tests would be taken up again under the same name.
    private static void resetStatics() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "registeredMaps", null);
    }

    // Tracks answer "/name#n" for their n-th request; missing, page, slow and cut tracks misbehave.
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // merge with Integer::sum returns the new count, so a path's first request gets 1 and its
        // second gets 2.
        int hit = hits.merge(path, 1, Integer::sum);
        OutputStream out = exchange.getResponseBody();
        // Only paths starting "/page" get text/html; all others claim audio/mpeg, the 404
        // included.
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
        if (path.startsWith("/missing")) {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.startsWith("/slow") || path.startsWith("/cut")) {
            // the length 0 of "/cut-chunked" means chunked
            exchange.sendResponseHeaders(200, path.startsWith("/cut-chunked") ? 0 : 2000);
            // Both kinds announce 2000 bytes, or chunked, but send 1000 first. Cut paths then
            // throw, dropping the connection short of the length. Slow paths wait for the release
            // before sending the second half.
            out.write(new byte[1000]);
            out.flush();
            if (path.startsWith("/cut")) {
                throw new IOException("connection dropped");
            }
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
            out.write(new byte[1000]);
        } else {
            // The body names the path and its hit count. For example, the second request for
            // /a.mp3 returns "/a.mp3#2", which is how the tests tell a fresh fetch from a kept
            // file.
            byte[] body = (path + "#" + hit).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        }
        exchange.close();
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    // the service's broadcasts of these names, or the one full action given
    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            // A name containing a dot is taken as a full action, such as the FileDownloader
            // progress action. Any other name gets the cache broadcast prefix.
            filter.addAction(name.contains(".") ? name : CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static BroadcastReceiver receiver(Consumer<Intent> action) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.accept(intent);
            }
        };
    }

    // the first broadcast of that name about that URI
    private Intent find(String name, String uri) {
        // ERROR broadcasts carry the URI in FILE and the others in FROM_URI. Returns null when
        // nothing matches, which the assertNotNull checks rely on.
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + "broadcast." + name)
                    && uri.equals(intent.getStringExtra(X + (name.equals("ERROR") ? "FILE" : "FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Collects the STATUS values in arrival order, so the list shows a download's
            // sequence, for example QUEUED, DOWNLOADING, DOWNLOADED.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE"))) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    private String status(String uri) {
        // Reads the current map, not the broadcasts; if getCacheItem returns null for uri, this
        // throws.
        return service.getCacheItem(uri).status.name();
    }

    private String read(String uri) throws IOException {
        // Reads the file at the service's local path as UTF-8, to compare it with the body
        // answer() sent.
        return new String(Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()), "UTF-8");
    }

    // Two tracks download; the notification names each file, then goes; the cache is saved.
    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<String> texts = new ArrayList<>(); // the notification's text at each progress step
        // On each progress broadcast, records the download notification's text at that moment, so
        // the test can see that a file name appeared while its download ran.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver(intent -> texts.add(String.valueOf(shadowOf(manager)
                .getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT)))),
                filter("com.selterix.FileDownloader.broadcast.PROGRESS"));
        String a = uri("a.mp3");
        String b = uri("b.mp3");
        assertTrue(service.download(a));
        assertTrue(service.download(b));
        AndroidSystem.settle();
        for (String uri : new String[] {a, b}) {
            String path = service.getLocalPath(uri);
            // The substring from the last slash gives "/a.mp3", so each file must hold its path
            // with #1: one fetch each.
            assertEquals(uri.substring(uri.lastIndexOf('/')) + "#1", read(uri));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertTrue(service.isCached(uri));
            assertEquals(path, find("DOWNLOADED", uri).getStringExtra(X + "TO_PATH"));
            // Some progress text named the file by its local file name; the failure message lists
            // every text seen.
            assertTrue(texts.toString(), texts.contains(new File(path).getName()));
            assertTrue(AudioCacheMap.load(app, "cache", 10).isCached(uri)); // saved
        }
        // After the last download the service has left the foreground and removed the
        // notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    // A cached track is not fetched again, unless overwrite is asked for or its file is gone.
    @Test
    public void cachedTrackIsFetchedAgainOnlyWhenAsked() throws Exception {
        String a = uri("a.mp3");
        service.download(a);
        AndroidSystem.settle();
        // Downloading a cached track still returns true, sends ALREADY_IN_CACHE and makes no
        // request, so hits stays at 1.
        assertTrue(service.download(a));
        AndroidSystem.settle();
        assertNotNull(find("ALREADY_IN_CACHE", a));
        assertEquals(1, (int) hits.get("/a.mp3"));
        // only a started download is counted: the next one's end removes the notification and saves
        String b = uri("b.mp3");
        service.download(b);
        AndroidSystem.settle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        assertTrue(AudioCacheMap.load(app, "cache", 10).isCached(b));
        // With the second argument true, the track is fetched again although cached: the file now
        // holds hit 2.
        service.enqueueDownload(a, true, false, null);
        AndroidSystem.settle();
        assertEquals("/a.mp3#2", read(a));
        // Deleting the file alone makes download fetch again, giving hit 3.
        new File(service.getLocalPath(a)).delete();
        service.download(a);
        AndroidSystem.settle();
        assertEquals("/a.mp3#3", read(a));
    }

    // The autoplay intent is sent once, when the track is downloaded.
    @Test
    public void autoplayIntentIsSentAfterDownload() {
        String a = uri("a.mp3");
        List<Boolean> plays = new ArrayList<>();
        // Records whether the file exists at the moment PLAY arrives. A single true entry shows
        // the intent came once and only after the file was written.
        app.registerReceiver(receiver(intent -> plays.add(new File(service.getLocalPath(a)).exists())),
                new IntentFilter("com.selterix.test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent play = PendingIntent.getBroadcast(app, 0,
                new Intent("com.selterix.test.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent reaches the service in the DOWNLOAD action's AUTOPLAY_INTENT extra,
        // with AUTOPLAY set to true.
        app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", a).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        AndroidSystem.settle();
        assertEquals(Arrays.asList(true), plays);
    }

    // Cancelling a running download leaves it CANCELLED, with no file.
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = uri("slow.mp3");
        service.download(slow);
        // Only the main looper is settled while the server holds the body. The await then waits
        // until the first half has been sent, and the next settle lets DOWNLOADING arrive.
        AndroidSystem.settleMain();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        AndroidSystem.settleMain();
        assertEquals("DOWNLOADING", status(slow));
        // The cancel comes while the handler is still held. After the release the download must
        // end CANCELLED, with neither the file nor a ".part" file left.
        service.cancelDownload(slow);
        AndroidSystem.settleMain();
        slowRelease.countDown();
        AndroidSystem.settle();
        assertEquals("CANCELLED", status(slow));
        assertFalse(new File(service.getLocalPath(slow)).exists());
        assertFalse(new File(service.getLocalPath(slow) + ".part").exists());
    }

    // A 404 and an HTML page end in ERROR, with the URI and the reason.
    @Test
    public void failedDownloadsReportTheReason() {
        String missing = uri("missing.mp3");
        String page = uri("page.mp3");
        service.download(missing);
        service.download(page);
        AndroidSystem.settle();
        // The 404's message contains the status code; the HTML page's message contains its content
        // type.
        assertFailed(missing, "404");
        assertFailed(page, "text/html");
        // a failure heard after a switch to another cache file still ends the download
        String gone = uri("missing-b.mp3");
        // The failure for this track arrives after the switch to "other". The notification is
        // still removed, and a new download of the same URI fetches again, making 2 hits.
        service.download(gone);
        service.switchCache("other");
        AndroidSystem.settle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        service.download(gone);
        AndroidSystem.settle();
        assertEquals(2, (int) hits.get("/missing-b.mp3"));
    }

    private void assertFailed(String uri, String reason) {
        // Checks for state ERROR, an ERROR broadcast whose message contains reason, and no file at
        // the local path. An empty reason only requires that some message was sent.
        assertEquals("ERROR", status(uri));
        String message = find("ERROR", uri).getStringExtra(X + "ERROR_MESSAGE");
        assertTrue(message, message != null && message.contains(reason));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    // The DELETE action removes the cached file.
    @Test
    public void deleteActionRemovesTheCachedFile() {
        String a = uri("a.mp3");
        service.download(a);
        AndroidSystem.settle();
        String path = service.getLocalPath(a);
        assertTrue(new File(path).exists());
        // The DELETE action takes the URI in FROM_URI; the DELETED broadcast returns the removed
        // path in TO_PATH.
        app.startService(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", a));
        AndroidSystem.settle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
        assertEquals(path, find("DELETED", a).getStringExtra(X + "TO_PATH"));
    }

    // Without mounted storage a download is refused and nothing is fetched.
    @Test
    public void noDownloadWithoutStorage() {
        // With storage unmounted, download returns false, no request reaches the server, and the
        // item stays READY.
        AndroidSystem.setStorageMounted(false);
        String a = uri("a.mp3");
        assertFalse(service.download(a));
        AndroidSystem.settle();
        assertTrue(hits.isEmpty());
        assertEquals("READY", status(a));
    }

    // A body cut short, of a given length or chunked, ends in ERROR and is not cached.
    @Test
    public void bodyCutShortIsNotCached() {
        // cut announces 2000 bytes and drops after 1000, giving a message containing "Incomplete".
        // cut-chunked has no length to compare against, so only some error message is required.
        String cut = uri("cut.mp3");
        String chunked = uri("cut-chunked.mp3");
        service.download(cut);
        service.download(chunked);
        AndroidSystem.settle();
        assertFailed(cut, "Incomplete");
        assertFailed(chunked, "");
    }

    // A queued download cancelled before its turn is never fetched.
    @Test
    public void cancelledQueuedDownloadIsNeverFetched() throws Exception {
        String slow = uri("slow.mp3");
        String a = uri("a.mp3");
        // slow is queued first and blocks in the server, and the test relies on a still waiting
        // when it is cancelled. After the release slow finishes, and a is never requested, so hits
        // has no entry for it.
        service.download(slow);
        service.download(a);
        AndroidSystem.settleMain();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.cancelDownload(a);
        AndroidSystem.settleMain();
        slowRelease.countDown();
        AndroidSystem.settle();
        assertEquals("CANCELLED", status(a));
        assertNull(hits.get("/a.mp3"));
        assertEquals("DOWNLOADED", status(slow));
    }
}
