/*
 * Checks, one rule at a time, the parts the radio depends on: Playlist stepping and matching, the
 * playlist manager's save and load, status-page parsing, time formatting and the share text.
 * Robolectric supplies the Android types these rules touch. The save and load test drives the
 * manager service through Host.runStarted and reads the outcome from recorded local broadcasts, as
 * the screen would.
 */
package com.lanrelio.newappbebvoo;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the radio's jobs rest on: the playlist's order and repeat, matching, the saved
 * playlist's round trip and age, the status page, the time and the share text.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioRulesTest {

    /**
     * The manager's actions and broadcasts share this prefix, while the extras' keys use a
     * different one that omits the screen name.
     */
    private static final String MANAGER = "com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.";

    /**
     * Builds size stream items, passing the same generated uri array for each of the first three
     * expand arguments. The owner is fixed to "owner", so two of these playlists differ only by id
     * and size.
     */
    private static Playlist playlist(int size, String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Radio254180");
        expander.ownerName = "owner";
        String[] files = new String[size];
        String[] kinds = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8000/s" + i;
            kinds[i] = "STREAM";
        }
        return expander.expand(files, files, files, kinds).build();
    }

    @Test
    public void advanceAndPreviousFollowOrderAndRepeat() {
        Playlist list = playlist(3, "a");
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.Trigger.MANUAL));
        assertTrue(list.advance(Playlist.Trigger.COMPLETION));
        assertEquals(2, list.getCurrentIndex());
        // At the last index with repeat off, a completion returns false and leaves the index at 2.
        assertFalse(list.advance(Playlist.Trigger.COMPLETION));
        assertEquals(2, list.getCurrentIndex());

        list.repeat = Playlist.Repeat.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0 on completion, and previous wraps 0 back to 2.
        assertTrue(list.advance(Playlist.Trigger.COMPLETION));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeat = Playlist.Repeat.ONE_TRACK;
        // ONE_TRACK makes a completion stay on index 2 and still return true. A manual advance
        // from the last item returns false, so ONE_TRACK does not wrap a manual skip.
        assertTrue(list.advance(Playlist.Trigger.COMPLETION));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.advance(Playlist.Trigger.MANUAL));
        list.repeat = Playlist.Repeat.OFF;
        list.setCurrentIndex(0);
        // With repeat off, previous at index 0 returns false and the index stays at 0.
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        list.playOrder = Playlist.Order.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // In shuffle, every completion must land on an index not yet played. The loop ends when
        // advance returns false, which here is after all 3 indexes are visited.
        while (list.advance(Playlist.Trigger.COMPLETION)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        int last = list.getCurrentIndex();
        // Stepping back and then advancing manually returns to the same shuffled index, not to a
        // new random one.
        list.previous();
        assertTrue(list.advance(Playlist.Trigger.MANUAL));
        assertEquals(last, list.getCurrentIndex());
        assertFalse(playlist(0, "a").advance(Playlist.Trigger.MANUAL));
    }

    @Test
    public void matchesByIdAndOwner() {
        // Matching ignores size (2 items against 3) and compares only the id and the owner name.
        assertTrue(playlist(2, "a").matches(playlist(3, "a")));
        assertFalse(playlist(2, "a").matches(playlist(2, "b")));
        Playlist other = playlist(2, "a");
        other.ownerName = "other";
        assertFalse(playlist(2, "a").matches(other));
        assertFalse(playlist(2, "a").matches(null));
    }

    /** Saves the playlist and loads it back through the manager; returns the broadcasts. */
    private List<Intent> saveAndLoad(Playlist saved, long maxAge) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        // Both outcomes are recorded before any service starts, so neither broadcast can be
        // missed. Each call records into a new list, so get(0) is this round's result.
        Host.record(app, received, MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        Radio254180_PlaylistManager.setCurrentPlaylist(saved);
        String extra = "com.lanrelio.newappbebvoo.PlaylistManager.extra.";
        // SAVE is queued before LOAD, and runStarted handles them in that order, so LOAD reads the
        // file SAVE has just written.
        app.startService(new Intent(MANAGER + "action.SAVE", null, app, Radio254180_PlaylistManager.class)
                .putExtra(extra + "FILENAME", "Radio254180_playlist.json"));
        app.startService(new Intent(MANAGER + "action.LOAD", null, app, Radio254180_PlaylistManager.class)
                .putExtra(extra + "FILENAME", "Radio254180_playlist.json").putExtra(extra + "MAX_AGE_MILLISECS", maxAge));
        new Host(app).runStarted();
        return received;
    }

    @Test
    public void savedPlaylistRoundTripsAndAgesOut() throws Exception {
        Playlist saved = playlist(3, "a");
        saved.items.get(1).artist = "Artist";
        saved.setCurrentIndex(1);
        // 86400000 ms is one day, so a freshly created playlist loads.
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", saveAndLoad(saved, 86400000L).get(0).getAction());
        Playlist loaded = Radio254180_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object, yet it has equal items and the saved current index.
        assertTrue(loaded != saved && loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());

        // A createdTime two days back is older than the one-day maximum, so the load is refused
        // with the STALE status.
        saved.createdTime = System.currentTimeMillis() - 2 * 86400000L;
        Intent stale = saveAndLoad(saved, 86400000L).get(0);
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.STATUS"));
        // A maximum age of 0 lets the same two-day-old playlist load, so 0 turns the age check
        // off.
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", saveAndLoad(saved, 0L).get(0).getAction());
    }

    @Test
    public void statusPageParsing() {
        // The body holds six numbers followed by the song text, which keeps its own comma. The
        // numbers map in order to current, online, peak, max, unique and bitrate.
        StreamInfo info = StreamInfo.parse("<html><body>5,1,9,50,4,64,Band, The - Song</body></html>");
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Band, The - Song", info.getNowPlaying());
        // The html wrapper is optional, and an empty seventh field gives an empty now-playing
        // text.
        assertEquals("", StreamInfo.parse("0,0,0,0,0,0,").getNowPlaying());
        // Too few fields, a non-numeric field or null input each return the one shared empty
        // instance, checked by identity.
        assertSame(StreamInfo.empty(), StreamInfo.parse("<html><body>1,1,1</body></html>"));
        assertSame(StreamInfo.empty(), StreamInfo.parse("a,1,1,1,1,1,song"));
        assertSame(StreamInfo.empty(), StreamInfo.parse(null));
    }

    @Test
    public void timeFormat() {
        // A negative time shows as 0:00. 59999 ms truncates to 0:59 rather than rounding, and an
        // hours field appears only from 3600000 ms, so 3661000 ms is 1:01:01.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }

    @Test
    public void listeningText() throws Exception {
        // create() is enough for the builder. buildListeningText is private, so it is reached by
        // reflection.
        Radio254180 screen = Robolectric.buildActivity(Radio254180.class).create().get();
        Method build = Radio254180.class.getDeclaredMethod("buildListeningText", AudioItem.class);
        build.setAccessible(true);
        // Per these cases, artist, album and year are joined by ", " inside brackets and missing
        // ones are left out. A stream with no tags gets its uri appended, and with no title the
        // uri stands alone.
        String[][] cases = {
                // title, artist, album, year, kind, expected
                {"Song", "A", null, "1999", "ASSET", "Listening to Song (A, 1999)"},
                {"Song", "A", "B", "1999", "ASSET", "Listening to Song (A, B, 1999)"},
                {"Song", null, "B", "1999", "ASSET", "Listening to Song (B, 1999)"},
                {"Song", null, null, "1999", "ASSET", "Listening to Song (1999)"},
                {"Song", null, null, null, "STREAM", "Listening to Song http://localhost:8000/s"},
                {null, null, null, null, "STREAM", "Listening to http://localhost:8000/s"},
        };
        for (String[] c : cases) {
            AudioItem item = new AudioItem("http://localhost:8000/s", c[0], null, AudioItem.Kind.valueOf(c[4]));
            item.artist = c[1];
            item.album = c[2];
            item.year = c[3];
            assertEquals(c[5], build.invoke(screen, item));
        }
        // A null item still gives the fixed prefix.
        assertEquals("Listening to ", build.invoke(screen, (AudioItem) null));
    }
}
