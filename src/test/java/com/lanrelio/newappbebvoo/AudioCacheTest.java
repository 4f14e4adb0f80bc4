/*
 * Drives AudioCacheService with intents, reusing DownloadTest for its local HTTP server, its Host,
 * its broadcast recording and the BODY bytes. Every test first runs that fixture's setUp and lists
 * the broadcasts to record, then calls runStarted after each startService before it checks
 * anything. The tests cover download statuses and autoplay, deletion (also after the service is
 * destroyed), saving and reloading the map across services, a download that ends for a cache that
 * is no longer current, and merging maps.
 */
package com.lanrelio.newappbebvoo;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.lanrelio.newappbebvoo.DownloadTest.BODY;
import static com.lanrelio.newappbebvoo.DownloadTest.X;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * AudioCacheService's jobs, with its downloader, loader, saver and updater run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the service's broadcast actions; got(AC) strips it, leaving names such as
     * DOWNLOADED.
     */
    static final String AC = "com.lanrelio.newappbebvoo.AudioCache.broadcast.";

    final DownloadTest web = new DownloadTest();
    AudioCacheService cache;
    String key;

    @Before
    public void setUp() throws Exception {
        web.setUp();
        cache = web.host.service(AudioCacheService.class.getName());
        key = web.url("/song.mp3");
    }

    @After
    public void tearDown() throws Exception {
        web.tearDown();
    }

    Intent action(String action) {
        // Every command names the track by FROM_URI. key is read when the intent is built, so a
        // later change to key affects only later intents.
        return new Intent(action, null, web.app, AudioCacheService.class).putExtra(X + "FROM_URI", key);
    }

    List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : web.received) {
            if ((AC + "STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadCachesTheItemAndAutoplays() throws Exception {
        web.listen(AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "STATUS_CHANGE", AC + "ERROR");
        PendingIntent autoplay = PendingIntent.getBroadcast(web.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        web.app.startService(action(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        web.host.runStarted();

        // A fresh item moves through QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(1, Collections.frequency(web.got(AC), "DOWNLOADED"));
        assertTrue(cache.isCached(key));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getItemPath(key)).toPath()));
        // The autoplay PendingIntent is expected to be the first plain broadcast the app sent.
        assertEquals("test.AUTOPLAY", Shadows.shadowOf(web.app).getBroadcastIntents().get(0).getAction());

        // A second download of a cached item must not reach the server: requests stays at 1 and
        // ALREADY_IN_CACHE is sent instead.
        web.app.startService(action(AudioCacheService.ACTION_DOWNLOAD));
        web.host.runStarted();
        assertEquals(1, Collections.frequency(web.got(AC), "ALREADY_IN_CACHE"));
        assertFalse(web.got(AC).contains("ERROR"));
        assertTrue(Shadows.shadowOf(cache).isForegroundStopped());
        assertEquals(1, web.requests);

        key = web.url("/missing");
        web.app.startService(action(AudioCacheService.ACTION_DOWNLOAD));
        web.host.runStarted();
        // Indexes in received and in got(AC) line up only because every recorded action starts
        // with AC, so the last ERROR name finds its intent.
        Intent error = web.received.get(web.got(AC).lastIndexOf("ERROR"));
        assertEquals(key, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // AsyncTasks now run on the calling thread, so work the delete hands to one has finished
        // before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        web.listen(AC + "DELETED", AC + "ERROR");
        // The file is written into the map's directory and registered by hand, so no download is
        // needed.
        File file = new File(cache.currentMap.getDirectory(), "song.mp3");
        Files.write(file.toPath(), BODY);
        cache.currentMap.setFilename(key, "song.mp3");
        cache.setItemPinned(key, true);

        web.app.startService(action(AudioCacheService.ACTION_DELETE));
        web.host.runStarted();

        assertEquals(Arrays.asList("DELETED"), web.got(AC));
        assertEquals(file.getAbsolutePath(), web.received.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));

        // A deletion that ends after the service is gone still resets its entry.
        Files.write(file.toPath(), BODY);
        cache.setItemPinned(key, true);
        AudioCacheMap map = cache.currentMap;
        // delete starts, onDestroy comes before it ends, and idling the main looper lets it
        // finish; the map held before destroy must still lose the entry.
        cache.delete(key);
        cache.onDestroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(map.isCached(key));
    }

    /** Saved by one service, the map comes back from the file in the next process's service. */
    @Test
    public void saveThenLoadRoundTripsTheMap() throws Exception {
        web.listen(AC + "SAVED", AC + "LOADED");
        cache.selectCache("round_trip.dat", false);
        web.host.runStarted();
        cache.setItemState(key, CacheItem.Status.PAUSED);
        cache.setItemPinned(key, true);
        cache.setItemProgress(key, 42);
        cache.currentMap.setFilename(key, "song.mp3");
        web.app.startService(action(AudioCacheService.ACTION_SAVE_CACHE));
        web.host.runStarted();

        cache.onDestroy();
        // Clearing the static entry for this file makes the next service read the map from disk
        // instead of reusing the one in memory.
        AudioCacheService.putCache("round_trip.dat", null);
        Host nextHost = new Host(web.app);
        AudioCacheService next = nextHost.service(AudioCacheService.class.getName());
        next.selectCache("round_trip.dat", false);
        nextHost.runStarted();
        web.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, web.app, AudioCacheService.class));
        nextHost.runStarted();

        // The first service sends no LOADED before SAVED; both LOADED broadcasts come from the
        // second service.
        assertEquals(Arrays.asList("SAVED", "LOADED", "LOADED"), web.got(AC));
        CacheItem item = next.getItem(key);
        assertEquals(CacheItem.Status.PAUSED, item.state);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        assertEquals("song.mp3", item.fileName);
    }

    /** A download started for one cache file ends after another became current. */
    @Test
    public void downloadForAnotherCacheGoesThroughTheUpdater() throws Exception {
        web.listen(AC + "DOWNLOADED");
        cache.selectCache("first.dat", false);
        // The download is queued against first.dat, and the current cache switches before the
        // queue runs.
        cache.download(key, false, false, null);
        cache.selectCache("second.dat", false);
        web.host.runStarted();

        assertEquals(Arrays.asList("DOWNLOADED"), web.got(AC));
        // The current map does not gain the item; reading first.dat back shows that the finished
        // entry and its file were written there.
        assertFalse(cache.containsItem(key));
        AudioCacheMap first = new AudioCacheMap(null);
        first.readFrom(web.app.getFileStreamPath("first.dat"));
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItemState(key));
        assertArrayEquals(BODY, Files.readAllBytes(new File(first.getPath(key)).toPath()));
    }

    /** Merged entries replace those of the same key; others stay. */
    @Test
    public void mergeReplacesSameKeys() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("b", CacheItem.Status.DOWNLOADING);
        other.setProgress("b", 7);
        map.merge(other);
        // Setting other to 8 after the merge must leave map at 7, so later changes to other do not
        // reach map.
        other.setProgress("b", 8);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItemState("a"));
        assertEquals(CacheItem.Status.DOWNLOADING, map.getItemState("b"));
        assertEquals(7, map.getItem("b").progress);
    }
}
