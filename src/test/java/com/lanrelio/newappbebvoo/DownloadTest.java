/*
 * Runs FileDownloader and DownloadHelper against an in-process HttpServer on a free localhost
 * port. setUp fills BODY, clears the LocalBroadcastManager singleton, starts the server and binds
 * a Host. tearDown releases any held slow response before it stops the server. listen records
 * broadcasts into received, and got turns them into action names, so tests can check the order.
 * AudioCacheTest uses the same fields and helpers, so any change here affects both classes.
 */
package com.lanrelio.newappbebvoo;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * FileDownloader's jobs and the download rules they rest on, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Prefix of the extras' keys; FD is the prefix of the downloader's actions and broadcasts.
     */
    static final String X = "com.lanrelio.newappbebvoo.extra.";
    static final String FD = "com.lanrelio.newappbebvoo.FileDownloader.";
    /**
     * Shared with AudioCacheTest. setUp fills it with i mod 256 (byte 300 holds 44), and every 200
     * response sends it.
     */
    static final byte[] BODY = new byte[2500];

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    /**
     * bodyStarted opens once /slow.mp3 has sent 1000 bytes; release lets that handler send the
     * rest.
     */
    final CountDownLatch bodyStarted = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Incremented by the server's handler on every request, including a 404.
     */
    int requests;
    HttpServer server;
    Host host;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Done before Host binds, so the services register their receivers on a fresh manager.
        forgetLocalReceivers();
        server = serve(this);
        host = new Host(app).bindAll();
    }

    @After
    public void tearDown() throws Exception {
        // A /slow.mp3 handler that is still waiting finishes at once instead of sitting out its
        // 10-second wait.
        release.countDown();
        server.stop(0);
        forgetLocalReceivers();
    }

    /**
     * A new process has no local receivers; the support library's instance outlives a test, with
     * the receivers of earlier tests' services.
     */
    static void forgetLocalReceivers() throws Exception {
        // Reflection sets the private static mInstance to null, so the next getInstance builds a
        // new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Serves /missing as 404, /page as HTML and any other path as BODY in audio/mpeg; /slow.mp3
     * sends its first 1000 bytes, then waits for release.
     */
    static HttpServer serve(final DownloadTest test) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            test.requests++;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                // A length of -1 means no body, so the 404 arrives empty.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The charset parameter on /page lets the MIME check be tested against a type that
            // carries parameters.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The fixed length of 2500 tells the client the total size before the body arrives.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            if (path.equals("/slow.mp3")) {
                out.write(BODY, 0, 1000);
                out.flush();
                test.bodyStarted.countDown();
                try {
                    // If release never comes, the handler sends the remaining 1500 bytes after 10
                    // seconds anyway.
                    test.release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                out.write(BODY, 1000, BODY.length - 1000);
            } else {
                out.write(BODY);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Records the local broadcasts of the given actions. */
    void listen(String... actions) {
        Host.record(app, received, actions);
    }

    /** The received actions that start with prefix, without it. */
    List<String> got(String prefix) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Only actions under prefix are kept; under FD, names look like broadcast.ERROR.
            if (intent.getAction().startsWith(prefix)) {
                names.add(intent.getAction().substring(prefix.length()));
            }
        }
        return names;
    }

    Intent download(String from, String toPath) {
        // No action is set, which is the form the tests use for a download request.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", from).putExtra(X + "TO_PATH", toPath);
    }

    Intent cancel(String from, long timestamp) {
        return new Intent(FD + "action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", from).putExtra(X + "TIMESTAMP", timestamp);
    }

    @Test
    public void downloadSavesTheBodyWithProgress() throws Exception {
        listen(FD + "broadcast.DOWNLOADING", FD + "broadcast.PROGRESS", FD + "broadcast.DOWNLOADED");
        File file = new File(app.getFilesDir(), "a.mp3");
        app.startService(download(url("/a.mp3"), file.getPath()));
        host.runStarted();

        assertEquals(Arrays.asList("broadcast.DOWNLOADING", "broadcast.PROGRESS", "broadcast.DOWNLOADED"), got(FD));
        // This body yields a single PROGRESS broadcast, reporting all 2500 bytes.
        assertEquals(BODY.length, received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // Into a folder, the file takes its name from the URI.
        File folder = new File(app.getFilesDir(), "songs");
        folder.mkdirs();
        // When TO_PATH is a folder, the file takes the URI's last segment, b.mp3, as its name.
        app.startService(download(url("/b.mp3"), folder.getPath()));
        host.runStarted();
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder, "b.mp3").toPath()));
    }

    @Test
    public void failedDownloadsSendErrorWithTheMessage() throws Exception {
        listen(FD + "broadcast.DOWNLOADED", FD + "broadcast.ERROR");
        String path = new File(app.getFilesDir(), "b.mp3").getPath();
        // Three requests fail in three ways: a 404, an HTML body refused by
        // UNACCEPTABLE_MIME_TYPES, and a request with no TO_PATH.
        app.startService(download(url("/missing"), path));
        app.startService(download(url("/page"), path)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url("/a.mp3")));
        host.runStarted();

        assertEquals(Arrays.asList("broadcast.ERROR", "broadcast.ERROR", "broadcast.ERROR"), got(FD));
        assertTrue(received.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals("Unacceptable content-type.", received.get(1).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(app.getString(R.string.error_invalid_parameters), received.get(2).getStringExtra(X + "ERROR_MESSAGE"));
        // Neither failed download into b.mp3 leaves a file behind.
        assertFalse(new File(path).exists());
    }

    /** As on Android, the download runs on the service's worker while the cancel comes to onStartCommand. */
    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        listen(FD + "broadcast.DOWNLOADED", FD + "broadcast.CANCELLED", FD + "broadcast.ERROR");
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        downloader.onStartCommand(download(url("/slow.mp3"), new File(app.getFilesDir(), "c.mp3").getPath())
                .putExtra(X + "TIMESTAMP", 1000L), 0, 1);
        // Waits until the server has sent 1000 bytes, so the cancel arrives mid-transfer.
        assertTrue(bodyStarted.await(10, TimeUnit.SECONDS));

        // The cancel's stamp of 2000 is later than the request's 1000, so it matches, and the
        // service stops itself at once.
        downloader.onStartCommand(cancel(url("/slow.mp3"), 2000L), 0, 2);
        assertTrue(Shadows.shadowOf(downloader).isStoppedBySelf());
        release.countDown();
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper so that posted
        // broadcasts are delivered, until two actions arrive.
        for (int i = 0; i < 100 && got(FD).size() < 2; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // No DOWNLOADED is expected, even though release let the server finish the body.
        assertEquals(Arrays.asList("broadcast.CANCELLED", "broadcast.CANCELLED"), got(FD));
    }

    /**
     * A cancel names the running URI (or none) and is stamped no earlier than the request, or
     * either stamp is zero; its queued copy is no request.
     */
    @Test
    public void cancelMatchesUriAndTimestamp() throws Exception {
        listen(FD + "broadcast.CANCELLED", FD + "broadcast.ERROR");
        FileDownloader downloader = host.service(FileDownloader.class.getName());
        String uri = url("/a.mp3");
        app.startService(download(uri, new File(app.getFilesDir(), "d.mp3").getPath()).putExtra(X + "TIMESTAMP", 1000L));
        host.runStarted();

        // A stamp of 999 is earlier than the request's 1000, and the other cancel names a
        // different URI, so neither one matches.
        downloader.onStartCommand(cancel(uri, 999L), 0, 2);
        downloader.onStartCommand(cancel(url("/other.mp3"), 2000L), 0, 3);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, got(FD).size());

        // An equal stamp does not count as earlier, and a zero stamp matches any request.
        downloader.onStartCommand(cancel(uri, 1000L), 0, 4);
        downloader.onStartCommand(cancel(uri, 0L), 0, 5);
        downloader.onStartCommand(cancel(null, 999L), 0, 6);
        downloader.onStartCommand(new Intent(FD + "action.CANCEL", null, app, FileDownloader.class), 0, 7);
        // The sleep gives background work time to run before the looper is idled and the
        // broadcasts are counted.
        Thread.sleep(200);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.nCopies(4, "broadcast.CANCELLED"), got(FD));
    }

    /** Progress comes each chunk and at the end; a listener that asks to stop ends it, leaving no file. */
    @Test
    public void downloadToFileReportsChunksAndStops() throws Exception {
        final List<Long> progress = new ArrayList<>();
        // Single-element arrays let the anonymous listener store values that the test reads
        // afterwards.
        final long[] total = new long[1];
        final boolean[] stop = new boolean[1];
        DownloadHelper.ProgressListener listener = new DownloadHelper.ProgressListener() {
            public int getChunkSize() {
                // 1000-byte chunks over 2500 bytes report 1000, 2000 and, at the end, 2500.
                return 1000;
            }

            public void setTotalBytes(long value) {
                total[0] = value;
            }

            public boolean onProgress(long bytesCompleted) {
                progress.add(bytesCompleted);
                // Returning true asks downloadToFile to stop after this report.
                return stop[0];
            }
        };
        File file = new File(app.getFilesDir(), "e.mp3");
        DownloadHelper.downloadToFile(DownloadHelper.openConnection(url("/a.mp3"), "audio/*", null, 5000, 5000), file, listener);
        assertEquals(Arrays.asList(1000L, 2000L, 2500L), progress);
        assertEquals(BODY.length, total[0]);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        progress.clear();
        stop[0] = true;
        DownloadHelper.downloadToFile(DownloadHelper.openConnection(url("/a.mp3"), "audio/*", null, 5000, 5000), file, listener);
        // Stopping at the first report leaves no file, not even the complete one the first run
        // wrote.
        assertEquals(Collections.singletonList(1000L), progress);
        assertFalse(file.exists());
    }

    /** The media type is compared without its parameters and case. */
    @Test
    public void contentTypeCheckIgnoresParametersAndCase() throws Exception {
        HttpURLConnection page = DownloadHelper.openConnection(url("/page"), null, null, 5000, 5000);
        HttpURLConnection audio = DownloadHelper.openConnection(url("/a.mp3"), null, null, 5000, 5000);
        // Upper-case TEXT/HTML still matches the server's "text/html; charset=UTF-8".
        assertTrue(DownloadHelper.isContentTypeUnacceptable(page, Collections.singletonList("TEXT/HTML")));
        assertFalse(DownloadHelper.isContentTypeUnacceptable(audio, Collections.singletonList("text/html")));
        // Both connections are disconnected here, since nothing else in the test closes them.
        page.disconnect();
        audio.disconnect();
    }
}
