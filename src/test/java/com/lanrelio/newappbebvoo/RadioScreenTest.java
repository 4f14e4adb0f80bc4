/*
 * Drives the radio screen end to end through Robolectric, with Host binding and running the
 * services the screen starts. It checks the station list, the playback controls, the menus, the
 * track-info dialogs and the saved-playlist flow. MediaPlayer's shadow gets one hour of media for
 * every station uri, AsyncTasks run inline, and a loopback HttpServer serves whatever statusPage
 * holds. Tests that expect a saved playlist write it before open(), because the screen loads it
 * while starting. tearDown stops the screen and the server after each test.
 */
package com.lanrelio.newappbebvoo;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radio screen's jobs, through the screen and its services as the manifest joins them, with
 * MediaPlayer's shadow standing in for the stations and a local server for their status page.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

    private Application app;
    private Host host;
    /**
     * Null until open(), which tearDown relies on to skip closing a screen that was never built.
     */
    private ActivityController<Radio254180> controller;
    private Radio254180 screen;
    private HttpServer server;
    /**
     * The body the local server returns; null makes it answer 404 with no body.
     */
    private String statusPage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String uri : app.getResources().getStringArray(R.array.Radio254180_track_files)) {
            // Registers a duration of 3600000 ms and no preparation delay for each station uri, so
            // the shadow player can prepare and play them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        // Runnable::run executes each AsyncTask on the calling thread, so its result is ready as
        // soon as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binding is wired before any screen starts, so the screen's bindService reaches the
        // cached AudioService.
        host = new Host(app).bindAll();
        // Port 0 lets the system pick a free port; tests read it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, which is what an empty or 404
            // reply sends.
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application: a screen left started would
        // still take the next test's broadcasts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private void open() throws Exception {
        // setup() runs create through resume; runStarted then handles the services the screen
        // started on the way.
        controller = Robolectric.buildActivity(Radio254180.class).setup();
        screen = controller.get();
        host.runStarted();
    }

    private AudioService service() throws Exception {
        return host.service(AudioService.class.getName());
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewByPosition returns null for rows not laid out; the tests use only rows 0 and 1
        // of the two stations.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The screen's own list, as its adapter shows it. */
    private Playlist shown() {
        // Reads the adapter's playlist field, which the tests compare separately from the
        // service's playlist.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Controls act through started service intents, so these are run before the caller
        // asserts.
        host.runStarted();
    }

    /** Long-presses the row and picks the menu entry of the group (the screen's MENU_* value). */
    private void longPress(int position, int group) throws Exception {
        // Stands in for the menu Android would pass, so the row's own listener fills it through
        // createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry in the group is selected, not just the first one.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        host.runStarted();
    }

    /** Writes the screen's saved playlist: the stations, the first one under the given title. */
    private void savePlaylist(String firstTitle) throws Exception {
        // The id and owner are the screen's own, so matching by id and owner accepts the saved
        // list as the screen's playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio254180/radio_playlist_906888_666270_254180", "Radio254180");
        expander.ownerName = Radio254180.class.getName();
        String[] files = app.getResources().getStringArray(R.array.Radio254180_track_files);
        expander.expand(files, new String[]{firstTitle, "Station Two"}, new String[]{"", ""}, new String[]{"STREAM", "STREAM"});
        // Mode 0 is MODE_PRIVATE and overwrites the file that the manager reads under this name.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Radio254180_playlist.json", 0))) {
            new Playlist.PlaylistLoader(expander.build()).save(out);
        }
    }

    @Test
    public void opensWithTheStationsListedAndTheCurrentOneMarked() throws Exception {
        open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Station One", text(row(0), R.id.row_title));
        assertEquals("The first local station", text(row(0), R.id.row_description));
        assertEquals("Station Two", text(row(1), R.id.row_title));
        int marked = ContextCompat.getColor(app, R.color.playlist_current_row);
        // Only the current row, the first one at start, gets the marked background colour.
        assertEquals(marked, ((ColorDrawable) row(0).getBackground()).getColor());
        assertNotEquals(marked, ((ColorDrawable) row(1).getBackground()).getColor());
    }

    @Test
    public void playsPausesBlinksResumesAndStops() throws Exception {
        open();
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        // The title is looked up from the decor view rather than through findViewById on the
        // screen.
        assertEquals("Station One", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // The foreground notification's content intent reopens this screen and flags that it came
        // from the notification.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio254180.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        // Clicking a row switches the service to that station; runStarted delivers the resulting
        // service work.
        row(1).performClick();
        host.runStarted();
        assertEquals("Station Two", service().getCurrentItem().title);
        assertEquals("Station Two", text(screen.getWindow().getDecorView(), R.id.track_title));
        // Advancing the main looper 3000 ms lets the screen refresh the time, which must match the
        // service's formatted position and be past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        TextView time = (TextView) screen.findViewById(R.id.time_current);
        assertEquals(TimeFormat.format(service().getPosition()), time.getText().toString());
        assertNotEquals("0:00", time.getText().toString());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the time blinks: hidden after 500 ms, shown again after another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Station Two", service().getCurrentItem().title);

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        // Stopping resets the time to 0:00 and clears the title.
        assertEquals("0:00", time.getText().toString());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void optionsMenuSharesSetsModesStopsAndFindsTheTrack() throws Exception {
        open();
        click(R.id.play);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share text is built from the station playing, so play was pressed first.
        assertEquals("Listening to Station One http://localhost:8000/station1", share.getStringExtra(Intent.EXTRA_TEXT));

        Playlist playing = service().getPlaylist();
        android.content.SharedPreferences prefs = app.getSharedPreferences("com.lanrelio.newappbebvoo.AudioActivity", 0);
        // Mode changes are stored in the activity's preferences and applied in place to the very
        // playlist object the service holds.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.Order.SHUFFLE, playing.playOrder);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.Order.SEQUENTIAL, playing.playOrder);
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.Repeat[] modes = {Playlist.Repeat.ONE_TRACK, Playlist.Repeat.ALL_TRACKS, Playlist.Repeat.OFF};
        // Each repeat item stores its enum name and sets the playlist's repeat mode.
        for (int i = 0; i < ids.length; i++) {
            screen.onOptionsItemSelected(new RoboMenuItem(ids[i]));
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], playing.repeat);
        }

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runStarted();
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    /** The shuffle indicator toggles the order, which Refresh keeps; the repeat one cycles. */
    @Test
    public void indicatorsToggleShuffleAndCycleRepeat() throws Exception {
        savePlaylist("Saved Station");
        open();
        // onClick goes by the view's id, so bare views carrying the indicator ids stand in for the
        // layout's.
        View shuffle = new View(screen);
        shuffle.setId(R.id.indicator_shuffle);
        View repeat = new View(screen);
        repeat.setId(R.id.indicator_repeat);
        // Starting from sequential, each click flips the shuffle order.
        for (Playlist.Order order : new Playlist.Order[]{Playlist.Order.SHUFFLE, Playlist.Order.SEQUENTIAL, Playlist.Order.SHUFFLE}) {
            screen.onClick(shuffle);
            assertEquals(order, shown().playOrder);
        }
        // Repeat cycles from OFF through ONE_TRACK and ALL_TRACKS back to OFF.
        for (Playlist.Repeat mode : new Playlist.Repeat[]{Playlist.Repeat.ONE_TRACK, Playlist.Repeat.ALL_TRACKS, Playlist.Repeat.OFF}) {
            screen.onClick(repeat);
            assertEquals(mode, shown().repeat);
        }

        // Refresh replaces the saved list with the built-in stations but keeps the shuffle order
        // chosen above.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        host.runStarted();
        assertEquals("Station One", text(row(0), R.id.row_title));
        assertEquals(Playlist.Order.SHUFFLE, shown().playOrder);
    }

    /** A rotation while an asset's tags are read, before the saved list is back, reads them again. */
    @Test
    public void trackInfoFetchStartsAgainAfterRotation() throws Exception {
        savePlaylist("Saved Station");
        open();
        AudioItem item = shown().getItem(0);
        // Turning the first item into an asset with an image path makes the track info read tags
        // in a task.
        item.kind = AudioItem.Kind.ASSET;
        item.uri = "Gallery194256/gallery_906888_666270_194256/photo_1.jpg";
        // An executor that drops tasks leaves that read pending across the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress(0, 6);
        controller.recreate();
        screen = controller.get();
        // Android restores the waiting dialog, which Robolectric's recreate leaves out.
        screen.showDialog(Radio254180.DIALOG_GETTING_TRACK_INFO);
        // The recreated screen knows the item whose info was being fetched.
        assertEquals(item.uri, screen.trackInfoItem.uri);
    }

    @Test
    public void longPressShowsTrackInfoFromTheServerOrAPlainDialogAndShares() throws Exception {
        open();
        String port = String.valueOf(server.getAddress().getPort());
        // Points the first station at the local server, so the status page below is fetched for
        // it.
        shown().getItem(0).uri = "http://127.0.0.1:" + port + "/station1";
        statusPage = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        longPress(0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Station One\n\nArtist - Song, live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        // The status text lists current and unique listeners, then peak listeners, ending with the
        // bitrate from the page.
        assertTrue(status, status.startsWith("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
        assertEquals("The first local station", text(dialog.getWindow().getDecorView(), R.id.description_text));

        statusPage = null;
        // Robolectric prepares a dialog only when it creates it, so the screen's dialog is removed.
        screen.removeDialog(2);
        longPress(0, 6);
        dialog = ShadowDialog.getLatestDialog();
        // With the server answering 404, the dialog shows the title alone and hides the status
        // text.
        assertEquals("Station One", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Group 4 on the second row shares that station's text.
        longPress(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Station Two http://localhost:8000/station2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savedPlaylistLoadsAtStartRefreshesAndLoadsOnRestart() throws Exception {
        savePlaylist("Saved Station");
        open();
        // The saved title is shown at start, replacing the built-in name.
        assertEquals("Saved Station", text(row(0), R.id.row_title));
        row(1).performClick();
        host.runStarted();

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Refresh shows an action view while the load runs, and the view is removed once the
        // load's result arrives.
        assertNotNull(refresh.getActionView());
        host.runStarted();
        assertNull(refresh.getActionView());
        assertEquals("Station One", text(row(0), R.id.row_title));
        int marked = ContextCompat.getColor(app, R.color.playlist_current_row);
        // After refresh the marker stays on row 1, and the service's current item is the one its
        // playlist points at.
        assertEquals(marked, ((ColorDrawable) row(1).getBackground()).getColor());
        assertTrue(AudioItem.isSameTrack(service().getCurrentItem(), service().getPlaylist().getCurrentItem()));
        assertEquals("Station Two", service().getCurrentItem().title);

        controller.pause().stop();
        host.runStarted();
        // The file is rewritten while the screen is stopped, so restart must load it again.
        savePlaylist("Restarted Station");
        controller.restart();
        host.runStarted();
        assertEquals("Restarted Station", text(row(0), R.id.row_title));

        // A refresh that ends while the screen is stopped still reaches the service.
        screen.onOptionsItemSelected(refresh);
        controller.pause().stop();
        host.runStarted();
        // The service receives the refreshed built-in list even though the screen stopped before
        // the result arrived.
        assertEquals("Station One", service().getPlaylist().getItem(0).title);
        controller.restart();
    }

    @Test
    public void setRingtoneServiceSetsTheSoundOrReportsAnError() throws Exception {
        // The server returns these bytes for any path, so the URL item downloads them as the tone
        // file.
        statusPage = "tone";
        List<Intent> results = new ArrayList<>();
        Host.record(app, results, "com.lanrelio.newappbebvoo.SetRingtoneService.RINGTONE_SET",
                "com.lanrelio.newappbebvoo.SetRingtoneService.ERROR");
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.path = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        builder.name = "Tone";
        builder.kind = AudioItem.Kind.URL;
        // The same item is sent twice, first as a URL and then as a stream. The first run reports
        // success and the second reports an error, giving exactly two broadcasts in that order.
        for (AudioItem.Kind kind : new AudioItem.Kind[]{AudioItem.Kind.URL, AudioItem.Kind.STREAM}) {
            builder.kind = kind;
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra("com.lanrelio.newappbebvoo.SetRingtoneService.AUDIO_ITEM", builder.build())
                    .putExtra("com.lanrelio.newappbebvoo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
            host.runStarted();
        }
        assertEquals("com.lanrelio.newappbebvoo.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        assertEquals("com.lanrelio.newappbebvoo.SetRingtoneService.ERROR", results.get(1).getAction());
        assertEquals(2, results.size());
        // After the successful run the default alarm sound is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
