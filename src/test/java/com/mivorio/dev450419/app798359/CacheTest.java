/*
 * Tests AudioCacheService downloading audio URLs into cache files through FileDownloader and
 * storing its URL map through AudioCacheLoader and AudioCacheSaver. A local HttpServer answers
 * every path with 9000 zero bytes, typed text/html for .html paths and audio/mpeg otherwise; /slow
 * paths hold the response open until the release latch opens, then send 9000 more. The service is
 * driven by direct onStartCommand calls. runNext takes the IntentServices it starts from the
 * started-service queue and runs them on the test thread, and sent reports every broadcast so far
 * as a short string.
 */
package com.mivorio.dev450419.app798359;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String P = "com.mivorio.dev450419.app798359.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened either by the cancel test or in tearDown, which frees a /slow handler still waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work the service starts runs inline on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 means a chunked body of unknown size, which lets the slow path keep
            // writing after the first block.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[9000]);
            // Flushing pushes the first 9000 bytes out before a slow handler blocks, so the
            // download is under way while it waits.
            out.flush();
            if (path.startsWith("/slow")) {
                try { release.await(); } catch (InterruptedException e) { }
                out.write(new byte[9000]);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        release.countDown();
        // stop(0) does not wait for open exchanges; the latch is released first so no handler
        // stays blocked.
        server.stop(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioCacheService service() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    void start(AudioCacheService s, String action, String extra, String value) {
        // Builds names from the prefix, e.g. DOWNLOAD with FROM_URI becomes action P +
        // "AudioCache.action.DOWNLOAD" and extra P + "extra.FROM_URI"; startId is always 1.
        s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs the service the last request started, as the system would. */
    <T extends android.app.IntentService> Intent runNext(Class<T> type) throws Exception {
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T started = Robolectric.buildService(type, next).create().get();
        // getDeclaredMethod finds onHandleIntent only if type itself declares it; the call runs on
        // the test thread, and idle then delivers what it broadcast or posted.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, next);
        idle();
        return next;
    }

    List<String> sent() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Covers every broadcast since the test began, with any STATUS extra appended, e.g.
            // "AudioCache.broadcast.STATUS_CHANGE:QUEUED"; callers check presence, not order or
            // count.
            actions.add(i.getAction().replace(P, "") + (i.hasExtra(P + "extra.STATUS") ? ":" + i.getStringExtra(P + "extra.STATUS") : ""));
        }
        return actions;
    }

    @Test
    public void downloadsIntoCacheThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService s = service();
        String url = base + "song.mp3";
        start(s, "DOWNLOAD", "FROM_URI", url);
        Intent request = runNext(FileDownloader.class);
        // The request sent to the downloader asks the server for audio only.
        assertEquals("audio/*", request.getStringExtra(P + "extra.ACCEPT_HEADER"));
        assertEquals(CacheItem.Status.DOWNLOADED, s.getStatus(url));
        assertTrue(s.isCached(url));
        File file = new File(s.getFilePath(url));
        assertEquals(new File(s.getCacheDirPath()), file.getParentFile());
        // The file sits directly in the cache directory, and its name ends with the URL's last
        // path segment after an underscore.
        assertTrue(file.getName().endsWith("_song.mp3"));
        assertEquals(9000, file.length());
        assertTrue(sent().containsAll(List.of("AudioCache.broadcast.STATUS_CHANGE:QUEUED", "FileDownloader.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.STATUS_CHANGE:DOWNLOADED")));

        start(s, "DOWNLOAD", "FROM_URI", url);
        assertTrue(sent().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // A URL already cached starts no downloader at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusesHtmlAnswer() throws Exception {
        AudioCacheService s = service();
        String url = base + "page.html";
        start(s, "DOWNLOAD", "FROM_URI", url);
        // The server sends 9000 bytes marked text/html; the download must still end in ERROR with
        // no file kept.
        runNext(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, s.getStatus(url));
        assertFalse(s.isCached(url));
        assertFalse(new File(s.getFilePath(url)).exists());
        assertTrue(sent().containsAll(List.of("FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR")));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService s = service();
        String url = base + "song.mp3";
        start(s, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);
        File file = new File(s.getFilePath(url));
        start(s, "DELETE", "FROM_URI", url);
        idle();
        assertFalse(file.exists());
        assertFalse(s.isCached(url));
        assertEquals(CacheItem.Status.READY, s.getStatus(url));
        assertTrue(sent().contains("AudioCache.broadcast.DELETED"));

        // A delete that finishes after the service is destroyed still removes the file.
        start(s, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);
        start(s, "DELETE", "FROM_URI", url);
        // onDestroy runs before the idle that would finish the delete.
        s.onDestroy();
        idle();
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService s = service();
        String url = base + "slow.mp3";
        start(s, "DOWNLOAD", "FROM_URI", url);
        Intent request = shadowOf(app).getNextStartedService();
        // Built by hand instead of through runNext, because the download must block on another
        // thread while this thread cancels.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls up to 500 times 10 ms, about 5 s, for DOWNLOADING; each idle delivers the worker's
        // broadcasts to the service on the main looper.
        for (int i = 0; i < 500 && s.getStatus(url) != CacheItem.Status.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }
        s.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel request goes to the downloader already running, with startId 2, as a second
        // start of a live service would.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the latch lets the slow response finish, so the worker's read can return.
        release.countDown();
        worker.join(5000);
        idle();
        // The partly written file must be gone once the status is CANCELLED.
        assertEquals(CacheItem.Status.CANCELLED, s.getStatus(url));
        assertFalse(new File(s.getFilePath(url)).exists());
    }

    @Test
    public void savedMapIsLoadedByNewService() throws Exception {
        AudioCacheService s = service();
        // A file never saved loads as an empty map, which gives the service a file to save to.
        start(s, "LOAD_CACHE", "FILENAME", "t.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(sent().contains("AudioCache.broadcast.LOADED"));
        String url = base + "song.mp3";
        start(s, "DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);
        // Saves to t.dat in the app's files directory, the same file getFileStreamPath names
        // below.
        start(s, "SAVE_CACHE", "FILENAME", "t.dat");
        runNext(AudioCacheSaver.class);
        assertTrue(sent().contains("AudioCache.broadcast.SAVED"));

        AudioCacheService fresh = service();
        // A new service instance starts empty until it loads the saved file.
        assertFalse(fresh.hasItem(url));
        start(fresh, "LOAD_CACHE", "FILENAME", "t.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(fresh.isCached(url));
        assertEquals(s.getFilePath(url), fresh.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getStatus(url));

        // Overwrites the saved map with text that is not JSON.
        Files.write(app.getFileStreamPath("t.dat").toPath(), "not json".getBytes());
        start(fresh, "LOAD_CACHE", "FILENAME", "t.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(sent().contains("AudioCacheLoader.broadcast.ERROR"));
        // The failed load reports its own error and leaves the map already loaded in place.
        assertTrue(fresh.isCached(url));
    }
}
