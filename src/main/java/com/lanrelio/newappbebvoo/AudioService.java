/*
 * Owns one MediaPlayer at a time and one Playlist. Commands arrive as start intents in
 * onStartCommand. play() releases the old player and prepares the current item asynchronously, and
 * the MediaPlayer callbacks then start it, advance on completion or stop on error. Every state
 * change goes through setState, which mirrors the state into the playlist, refreshes the
 * foreground notification and broadcasts locally. The static instance lets onPlaylistLoaded hand a
 * freshly loaded playlist to the running service on the main thread.
 */
package com.lanrelio.newappbebvoo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: the current track, then on through the playlist's
 * order and repeat mode. Screens bind to it for its state and drive it with the get*Action()
 * intents; it reports through local broadcasts and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play() until onPrepared, and Stopped is also the state before the first
     * play.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.lanrelio.newappbebvoo.audio.action.";
    private static final String BROADCAST_PREFIX = "com.lanrelio.newappbebvoo.broadcast.";
    private static final String EXTRA_PREFIX = "com.lanrelio.newappbebvoo.extra.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /** The extra that tells the screen it was opened from the notification. */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 254180;

    /** The running service, so the playlist manager can hand it a reloaded playlist. */
    private static AudioService instance;

    /** The kind of player the screen asked for; it goes with every state broadcast. */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Consumed by adopt, which clears it before the play it triggers, so it fires once.
     */
    private boolean shouldAutoplay;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // An intent without the extra keeps the last type; the value only travels in state
        // broadcasts.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action) && playlist != null) {
            // Example: while track 2 plays, PLAY with index 2 (or no index) changes nothing, PLAY
            // with 3 starts track 3, and PLAY with 2 while paused resumes where it paused.
            // sameTrack also needs currentItem to have the address now at that index, so a list
            // that moved the track restarts playback.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            boolean sameTrack = index == playlist.getCurrentIndex() && AudioItem.isSameTrack(currentItem, playlist.getItem(index));
            if (sameTrack && state == State.Paused) {
                // player is set whenever the state is Paused, since only ACTION_PAUSE enters
                // Paused and every release is followed by Stopped or by a new player.
                player.start();
                setState(State.Playing);
            }
            else if (!sameTrack || state == State.Stopped) {
                playlist.setCurrentIndex(index);
                play();
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Pausing is ignored while Preparing; the position broadcast lets screens show where
            // playback stopped.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        else if (ACTION_NEXT.equals(action)) {
            // advance decides whether a manual skip has a next track; when it says no, the current
            // track plays on.
            if (playlist != null && playlist.advance(Playlist.Trigger.MANUAL)) {
                play();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Plays whatever previous() leaves as current, with no check like the one NEXT
                // makes.
                playlist.previous();
                play();
            }
        }
        // If the system kills the service, it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Keeps a running service's playlist in step with the one the manager loaded: a loaded list
     * that matches the service's takes its place on the same track, and a service waiting to
     * autoplay starts it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread so adopt runs where the service's other methods run; instance
        // is read when the task runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null) {
                    service.adopt(loaded);
                }
            }
        });
    }

    /** As onPlaylistLoaded, for a playlist built again from the screen's track arrays. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void adopt(Playlist loaded) {
        // Only a different object that matches the current list replaces it. The current track is
        // looked up in the new list by address, and if it is absent the loaded list keeps its own
        // index. Order, repeat and player state carry over, so the user's settings survive a
        // reload.
        if (playlist != null && playlist != loaded && playlist.matches(loaded)) {
            for (int i = 0; currentItem != null && i < loaded.size(); i++) {
                if (AudioItem.isSameTrack(currentItem, loaded.getItem(i))) {
                    loaded.setCurrentIndex(i);
                    break;
                }
            }
            loaded.playOrder = playlist.playOrder;
            loaded.repeat = playlist.repeat;
            loaded.playerState = state;
            playlist = loaded;
        }
        // Autoplay runs whether or not the list was replaced, but only while stopped.
        if (shouldAutoplay && playlist != null && state == State.Stopped) {
            shouldAutoplay = false;
            play();
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list starts with the service's current state, so screens that read it agree
            // with the service.
            playlist.playerState = state;
        }
    }

    /** Whether a playlist handed over by the manager starts playing at once while stopped. */
    public void setShouldAutoplay(boolean shouldAutoplay) {
        this.shouldAutoplay = shouldAutoplay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The playback position in milliseconds, -1 when no track is playing or paused. */
    public int getPosition() {
        // MediaPlayer's position is only asked for in Playing or Paused; during Preparing this
        // also gives -1.
        return player != null && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        // A paused stream reports false.
        return isPlaying() && currentItem != null && currentItem.kind.isStream();
    }

    /** True while a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    public String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.Repeat repeat) {
        if (playlist != null) {
            playlist.repeat = repeat;
        }
    }

    public Playlist.Order getPlaylistOrder() {
        return playlist != null ? playlist.playOrder : Playlist.Order.SEQUENTIAL;
    }

    /** Stops and releases the player and leaves the foreground. */
    public void stopPlayback() {
        // Releases first, so getPosition and the state broadcast never see a player; stopSelf ends
        // the service once no screen is bound to it.
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /** Starts the playlist's current track: a stream or URL by its address, an asset through the folder. */
    private void play() {
        // Only one MediaPlayer exists at a time: the previous one is released before the next is
        // made.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        // With no current item, for example on an empty list, the service stops.
        if (item == null) {
            stopPlayback();
            return;
        }
        currentItem = item;
        // Screens get the new index, then Preparing, then the title, all before any audio loads.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3" from the assets root.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, and
                // playback continues.
                fd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Prepares in the background; onPrepared or onError follows.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Any failure to open the source stops playback and broadcasts an error naming the
            // uri.
            fail(getString(R.string.unable_to_open_file, item.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance with COMPLETION decides whether another track follows; when none does, the
        // service stops.
        if (playlist != null && playlist.advance(Playlist.Trigger.COMPLETION)) {
            play();
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_open_file, currentItem != null ? currentItem.uri : ""));
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void fail(String message) {
        // Stops first, so receivers see the Stopped broadcast before the error.
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Every non-stopped state reposts the notification under the same id, updating its icon
        // and text; for Stopped, removing it is left to stopPlayback.
        if (newState != State.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** The notification of the playing track; it opens the playlist's screen. */
    private Notification buildNotification() {
        // Recreating an existing channel only updates its name, so this can run on every
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Opens the screen that owns the playlist when it is known, otherwise the app's launch
        // screen; the flags reuse a running instance of that screen.
        Intent open = playlist != null && playlist.ownerName != null
                ? new Intent().setClassName(this, playlist.ownerName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra(EXTRA_FROM_NOTIFICATION, true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists from API 23, and later Android versions require a mutability flag
        // on every PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The paused notification shows the pause icon and is not ongoing; the other states show
        // the play icon.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(state.name())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(state != State.Paused)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list it to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
