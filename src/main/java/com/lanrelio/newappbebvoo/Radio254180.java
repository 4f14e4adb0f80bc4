/*
 * Shows a list of audio tracks or streams and controls their playback through a bound
 * AudioService, leaving downloads and cache bookkeeping to AudioCacheService. onCreate builds the
 * playlist from four parallel resource arrays or, when a saved copy exists, asks
 * Radio254180_PlaylistManager to load it; the manager replies through local broadcasts that
 * PlaylistManagerReceiver turns into the installed playlist. onStart binds the service and
 * registers the receivers, onStop saves, unbinds and unregisters, and the service connection
 * reconciles the activity's playlist with the service's. Ringtone requests wait in
 * pendingRequestCode and pendingTrackIndex across permission prompts, and track details come from
 * background tasks shown in managed dialogs.
 */
package com.lanrelio.newappbebvoo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Radio254180 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {
    /**
     * Keys in the activity-private preferences from getPreferences: the first visible list row,
     * the playlist's player state name and its current index, all written by savePlaybackState;
     * refreshList reads back only the list row.
     */
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_PLAYERSTATE = "playerState";
    private static final String PREF_CURRENTTRACK = "currentTrack";
    /**
     * Keys in the shared player preferences file from getPlayerPreferences, holding the
     * Playlist.Order and Playlist.Repeat enum names written by setPlaylistMode and setRepeatMode.
     */
    private static final String PREF_PLAYLISTMODE = "PLAYLIST_MODE";
    private static final String PREF_REPEATMODE = "REPEAT_MODE";
    /**
     * Id given to the playlists this activity builds, both the one built straight from resources
     * in onCreate and the template handed to the playlist manager by expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio254180/radio_playlist_906888_666270_254180";
    /**
     * Per-activity cache file that the cache-service connection asks AudioCacheLoader to merge
     * into the shared cache, unless a preference records it as not found.
     */
    private static final String CACHE_NAME = "Radio254180_cache.dat";
    /**
     * Context-menu group ids: the group picks the action and the item id carries the track
     * position, so onContextItemSelected recovers both from one MenuItem. Groups 1 to 3 are also
     * reused as permission request codes in the ringtone flow.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_QUEUED = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_DELETE_CACHED_PLAYBACK = 19;
    /**
     * Managed dialog ids for showDialog; onCreateDialog builds each once and onPrepareDialog
     * refills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; ARG_GETTINGINFO stores
     * the parcelable item whose details were being fetched.
     */
    private static final String ARG_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String ARG_LASTBAD7HTML = "LastBad7Html";
    private static final String ARG_TITLE = "TrackInfoTitle";
    private static final String ARG_ALBUM = "TrackInfoAlbum";
    private static final String ARG_ARTIST = "TrackInfoArtist";
    private static final String ARG_YEAR = "TrackInfoYear";
    private static final String ARG_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ARG_DESCRIPTION = "TrackInfoDescription";
    private static final String ARG_SCROLLY = "TrackInfoScrollY";
    private static final String ARG_GETTINGINFO = "GettingTrackInfo";
    private static final String ARG_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
    private static final String ARG_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String ARG_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
    private static final String ARG_STATUSTEXT = "StatusText";
    /**
     * Intent extras read in onCreate; ARG_AUTOPLAY_TRACK gives a track position to start once the
     * service and playlist are ready, -1 meaning none.
     */
    private static final String ARG_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String ARG_FROMNOTIFICATION = "fromNotification";
    private static boolean enabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen is
     * reachable, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Foreground color for the play, pause and stop icons and for the title and time text;
     * applyToolbarTheme replaces this initial value once a theme color or swatch color is known.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds when either is true, so a bind still in flight is
     * released too, and onStart skips binding while either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the long-press menu entries; onCreateItemMenu adds an entry only when its flag is
     * true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the toolbar share action is shown as an icon; when false it is removed from the
     * options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied on the next blinker tick; flipped after each tick so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the thread that constructs the activity, used to move task callbacks onto that
     * thread before they touch dialogs or views.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching Intent to play once both the service and the playlist
     * exist; -1 means none. Whichever of the service connection or refreshList first runs with
     * both available consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Both are -1 when no ringtone request is waiting. pendingTrackIndex holds the track
     * position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * -1 means not resolved yet, and onCreate then takes the color from AppSession. It is also
     * passed to AppSession.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo or TrackInfoCallback, read by
     * onPrepareDialog and saved across recreation; trackInfoScrollY is the description's scroll
     * offset, restored after the dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and
     * cleared when a result arrives or the fetch is cancelled. A non-null value is saved in the
     * state bundle and makes a recreated onCreate load the playlist with no age allowance.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and cleared
     * when its result is delivered.
     */
    InfoTask infoTask;
    /**
     * Uri of the last stream whose metadata came back empty; isNewBadHtml compares against it so
     * that stream is not queried again. Declared volatile so a write is visible to reads on other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Root view inflated for DIALOG_TRACK_INFO; onPrepareDialog and onSaveInstanceState look up
     * its children. Null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * True when a saved playlist exists; it enables saving in onStop and reloading in onRestart,
     * and in onCreate it also decides whether the refresh action is kept.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once service and playlist are both present; set false in
     * onCreate and cleared after use by the service connection or refreshList.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the options menu is not built yet or its refresh entry was
     * removed; the spinner is attached to it as an action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * starts the spinner once the item is available. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; derived from whether a saved playlist
     * exists, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; both ways of leaving the dialog
     * clear it, and a restored true value makes onCreate load the playlist with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * Last text put in the title view by setTrackTitle, kept so the title survives recreation and
     * so the broadcast handlers can tell a real title from the no-track string.
     */
    private String statusText;
    /**
     * Playlist shown in the list; it can be replaced by the service's own instance, in which case
     * both share the current index, order and repeat mode.
     */
    private Playlist playlist;
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and set
     * back to null in onStop, so a start after a stop registers each one exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the binder connection arrives and cleared in onDestroy; most uses are guarded by a
     * null check or by isPlaylistPlaying, since controls can be touched before the bind completes.
     */
    private AudioService audioService;
    /**
     * Connection passed to bindService by onStart and playTrack; on connect it redraws the
     * controls, reconciles playlists with the service and consumes any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder exposes a reference to the service; if it yields null, the
                    // playlist reconciliation below is skipped.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;
                    // Redraws title, time and buttons first; updatePlaybackUi draws only when the
                    // service already holds a playlist matching this one.
                    updatePlaybackUi();
                    // A service paused on this playlist starts the time text blinking as a paused
                    // cue.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    // Reconciliation rules: a non-empty service playlist that matches ours
                    // replaces ours, so index, order and state are shared with the service; an
                    // empty or missing one receives ours; a non-empty one for other content is
                    // left as it is.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.playerType = 3;
                                audioService.setShouldAutoplay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setShouldAutoplay(false);
                        }
                        // An explicit autoplay track wins over autoPlayPending; returning here
                        // clears both, so only one track is started. Example: autoPlayTrack 4
                        // plays track 4 and track 0 is not started.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                            return;
                        }
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };
    /**
     * Cache service reached through cacheServiceConnection; null until connected, and every cache
     * action below falls back to starting AudioCacheService by Intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager pendingCacheTask;
    private Radio254180.CacheSyncTask syncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * On connect, switches the cache service to the shared "audio_cache.dat" file and then
     * schedules this activity's own cache file to be merged into it.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheServiceBound = true;
                    AudioCacheService cacheService = audioCacheService;
                    // If a different cache is loaded and has a file name, it is stored with
                    // putCache and saved before the switch; if its file name is empty, the shared
                    // file is selected with the true flag; if no map is loaded at all, it is
                    // selected with false. Nothing changes when the shared file is already
                    // current.
                    int length = "audio_cache.dat".length();
                    boolean notFound = false;
                    if (length > 0) {
                        if (cacheService.currentMap != null) {
                            if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                                if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                                    cacheService.selectCache("audio_cache.dat", true);
                                } else {
                                    AudioCacheService.putCache(cacheService.currentFilename, cacheService.currentMap);
                                    cacheService.saveCache(cacheService.currentFilename);
                                    cacheService.selectCache("audio_cache.dat", false);
                                }
                            }
                        } else {
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }

                    // Merge this activity's own cache file into the shared one, unless it is known to be missing.
                    AudioCacheService mergeService = audioCacheService;
                    // The preference "notfound_" plus the file name marks a cache file known not
                    // to exist, so no loader is started for it.
                    if (CACHE_NAME.length() > 0) {
                        if (CACHE_NAME.length() > 0) {
                            SharedPreferences preferences = mergeService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                            if (preferences != null) {
                                notFound = preferences.getBoolean("notfound_" + CACHE_NAME, false);
                            }
                        }
                        // Starts AudioCacheLoader on the named file with the merge-and-delete
                        // extra set, skipped when that file is already the current cache.
                        if (!notFound && !CACHE_NAME.equals(mergeService.currentFilename)) {
                            Intent loadIntent = new Intent(mergeService, AudioCacheLoader.class);
                            loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, CACHE_NAME);
                            loadIntent.putExtra("com.lanrelio.newappbebvoo.extra.MERGE_AND_DELETE",
                                    true);
                            mergeService.startService(loadIntent);
                        }
                    }
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Dropping pendingCacheTask on disconnect means no task is kept that points at
                    // a service that is gone.
                    cacheServiceBound = false;
                    pendingCacheTask = null;
                }
            };
    /**
     * Blinker posts this runnable on its own handler after delayMillis; startBlinking and
     * stopBlinking use its running flag so it is not posted twice. Each run flips the time text
     * between visible and invisible.
     */
    private Blinker blinker =
            new Blinker(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (currentTimeView != null) {
                                int visibility;
                                if (blinkVisible) {
                                    visibility = View.VISIBLE;
                                } else {
                                    visibility = View.INVISIBLE;
                                }

                                currentTimeView.setVisibility(visibility);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });
    /**
     * Polls the service once a second while it plays, copying the position to the seek bar and
     * time text; it reposts itself only while isPlaying is true, so polling ends on pause or stop
     * and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            // -1 means the service has no position; the text then shows 0:00 and
                            // setProgress clamps -1 to the bar's minimum.
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormat.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                            return;
                        }
                        // Without a seek bar only the time text is updated, and the repost goes
                        // through the time view instead.
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            };

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Taps on a row start that track; negative positions, such as RecyclerView.NO_POSITION (-1),
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action group as group id and the
     * row position as item id. Track info appears only when the row's item exists, and the
     * ringtone entry also needs a telephony-capable device.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundAllowed) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundAllowed) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio254180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a ringtone request after the system write-settings screen returns: if the
     * permission is now held and a request is pending, it moves on to the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when asking for the write-settings permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and sends
     * its play action with the playlist's current index; pause and stop send the matching service
     * actions. Prev and next go through the service only when it holds this playlist; otherwise
     * they move the local cursor and redraw the list so the highlighted row follows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, track 0 is requested.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle order, persisting the choice and toasting
                // the new state.
                if (this.getPlaylistMode() == Playlist.Order.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.Order.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.Order.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.Repeat repeatMode = this.playlist != null ? this.playlist.repeat : Playlist.Repeat.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.Repeat.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.Repeat.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.Repeat.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Routes long-press menu choices. Item id -1 means no row, so the superclass handles it. Track
     * info stores the row and shows the progress dialog, which starts the fetch in
     * onPrepareDialog. Ringtone, notification and alarm choices first need the write-settings
     * permission, then the storage permission in setRingtoneWithPermission. Unknown groups reach
     * the superclass through the inner default; every other path returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_TRACK_INFO) {
                Intent shareIntent = null;
                boolean changed = false;
                // The outer switch covers groups 1 to 4; its default holds a second switch for
                // playback and cache groups. A plain break inside the inner switch reaches the
                // analytics lines after it, while break menuGroups skips them; both paths end in
                // return true.
                menuGroups:
                switch (groupId) {
                    case MENU_RINGTONE:
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(MENU_RINGTONE, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(MENU_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    case MENU_NOTIFICATION_SOUND:
                        if (this.notificationSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(MENU_NOTIFICATION_SOUND, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, itemId);
                            return true;
                        }
                        break;
                    case MENU_ALARM_SOUND:
                        if (this.alarmSoundAllowed) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(MENU_ALARM_SOUND, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(MENU_ALARM_SOUND, itemId);
                            return true;
                        }
                        break;
                    case MENU_SHARE:
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String listeningText = this.buildListeningText(selected);
                                    // If the built text is empty, the share text falls back to the
                                    // listening_to string filled with the app name.
                                    String text = listeningText.length() == 0
                                            ? this.getString(R.string.listening_to, AppSession.getAppName(this, this.accentColor))
                                            : listeningText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case MENU_DOWNLOAD:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    // Only cacheable items that are not live streams can be
                                    // downloaded.
                                    if (selected != null && selected.isCacheable() && !selected.kind.isStream()) {
                                        // Builds a PendingIntent that later asks AudioService to
                                        // play this row. It carries the track position, player
                                        // type 3, the playlist owner, the playlist manager's
                                        // action prefix, the title, and a second PendingIntent
                                        // that reloads the playlist JSON. Each PendingIntent takes
                                        // its own request code from RequestCodes.next(), keeping
                                        // the two distinct.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
                                        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, itemId);
                                        playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.lanrelio.newappbebvoo.extra.PLAYLIST_ID", currentPlaylist.ownerName);
                                        }
                                        playIntent.putExtra("com.lanrelio.newappbebvoo.extra.PLAYLIST_MANAGER_PREFIX", Radio254180_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lanrelio.newappbebvoo.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio254180_PlaylistManager.createLoadIntent(this, "Radio254180_playlist.json");
                                        playIntent.putExtra("com.lanrelio.newappbebvoo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // With a bound cache service the download is requested
                                            // directly with the autoplay intent; otherwise the
                                            // same request is sent by starting AudioCacheService
                                            // with the uri, the autoplay flag and the intent as
                                            // extras.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selected.uri);
                                            downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                            downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means the play request cannot be
                                        // scheduled, so the user is told and no download starts.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Queues a download without autoplay, under the same
                            // cacheable-and-not-a-stream rule as an immediate download.
                            case MENU_DOWNLOAD_QUEUED:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.kind.isStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.enqueueDownload(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selected.uri);
                                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancels only entries the current cache map reports as QUEUED or
                            // DOWNLOADING, by sending FileDownloader a cancel action with the uri,
                            // the current time and the cache file name. Needs a bound cache
                            // service; otherwise nothing is sent.
                            case MENU_STOP_DOWNLOAD:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        AudioCacheService cacheService = this.audioCacheService;
                                        String uri = selected.uri;
                                        if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                                            CacheItem.Status state = cacheService.currentMap.getItemState(uri);
                                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                                Intent cancelIntent = new Intent("com.lanrelio.newappbebvoo.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                                                cancelIntent.putExtra("com.lanrelio.newappbebvoo.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, cacheService.currentFilename);
                                                cacheService.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break menuGroups;
                            // Both play entries start the row through playTrack.
                            case MENU_PLAY:
                            case MENU_PLAY_CACHED:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop act only when the service holds this playlist and the
                            // row is its current track; playback of another row is left alone.
                            case MENU_PAUSE:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setShouldAutoplay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case MENU_STOP:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setShouldAutoplay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Clears the saved playback position of a row. If the row is the
                            // current track on this playlist, playback is stopped first. The list
                            // is redrawn when anything changed. Example: resetting row 2 while row
                            // 5 plays keeps row 5 playing and, with the cache service bound, only
                            // zeroes row 2's progress.
                            case MENU_RESET:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setShouldAutoplay(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Deletes a cached download directly through the bound cache service,
                            // or by starting AudioCacheService with ACTION_DELETE when it is not
                            // bound.
                            case MENU_DELETE_CACHED_PLAYBACK:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.delete(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.kind.isStream();
                    this.trackInfoItem = selected;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and the playlist. Saved state is restored before any loading so the
     * track-info flags can shorten the allowed load age. If the playlist manager is already busy,
     * no new load starts; with a saved playlist the manager loads it; otherwise the playlist is
     * built here from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio254180_activity_title);
        // The controls are inflated into the music_controls ViewStub; NO_ID as the inflated id
        // keeps the id declared in the inflated layout. If inflation gives nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached yet and gets this activity as click
        // listener; a missing button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppSession.getAccentColor(this);
        }

        boolean shouldRefreshPlaylist = false;
        // shouldRefreshPlaylist becomes true when the info dialog was showing or a fetch was
        // pending, so the saved playlist below is loaded with maximum age 0 instead of one day.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean(ARG_SHOWINGTRACKINFO);
            shouldRefreshPlaylist = this.showingTrackInfo;
            this.lastBadHtml = savedState.getString(ARG_LASTBAD7HTML);
            this.trackInfoItem = (AudioItem) savedState.getParcelable(ARG_GETTINGINFO);
            if (this.trackInfoItem != null) {
                shouldRefreshPlaylist = true;
            }

            this.trackInfoTitle = savedState.getString(ARG_TITLE);
            this.trackInfoAlbum = savedState.getString(ARG_ALBUM);
            this.trackInfoArtist = savedState.getString(ARG_ARTIST);
            this.trackInfoYear = savedState.getString(ARG_YEAR);
            this.trackInfoShoutcast = savedState.getString(ARG_SHOUTCAST);
            this.trackInfoDescription = savedState.getString(ARG_DESCRIPTION);
            this.trackInfoScrollY = savedState.getInt(ARG_SCROLLY, 0);
            this.statusText = savedState.getString(ARG_STATUSTEXT);
            // The saved status text is put back into the title view right away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedState.getBoolean(ARG_STARTPROGRESSWHENACTIONREADY);
            this.needRefreshAction = savedState.getBoolean(ARG_NEEDREFRESHACTION);
            this.playlistExpandable = savedState.getBoolean(ARG_PLAYLISTISEXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the Intent has no autoplay track.
            this.autoPlayTrack = intent.getIntExtra(ARG_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(ARG_FROMNOTIFICATION, false);
        }

        this.autoPlayPending = false;
        // While the manager is loading or expanding, this instance waits for its broadcast instead
        // of starting another request. On a first start the refresh flags come from whether a
        // saved playlist exists; a restored instance keeps its saved flags. The spinner shows only
        // for an expansion.
        if (Radio254180_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedState == null) {
                this.playlistExpandable = Playlist.hasSavedPlaylist(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio254180_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            // A saved playlist exists: keep the refresh action and ask the manager to load it; the
            // result arrives in PlaylistManagerReceiver.
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day, unless track info is being shown or fetched.
                long max_age_millis = DateUtils.DAY_IN_MILLIS;
                if (!this.showingTrackInfo && !shouldRefreshPlaylist) {
                    this.loadPlaylist(max_age_millis);
                } else {
                    this.loadPlaylist(0L);
                }
            } else {
                // No saved playlist: build one from the four parallel arrays, where index i gives
                // one track's file, title, description and kind. For example, arrays of length 3
                // give three tracks in resource order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
                Resources res = this.getResources();
                String[] fileNames = res.getStringArray(R.array.Radio254180_track_files);
                String[] titles = res.getStringArray(R.array.Radio254180_track_titles);
                String[] descriptions = res.getStringArray(R.array.Radio254180_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Radio254180_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
                fillItems:
                {
                    // All four arrays must exist and have equal length; otherwise no items are
                    // created, and the playlist is still built and marked DONE with items left
                    // null.
                    boolean shouldContinue =
                            fileNames != null
                                    && titles != null
                                    && descriptions != null
                                    && trackTypes != null
                                    && fileNames.length == titles.length
                                    && fileNames.length == descriptions.length
                                    && fileNames.length == trackTypes.length;
                    if (shouldContinue) {
                        expander.items = new ArrayList<>(fileNames.length);
                        int arrayLength = fileNames.length;

                        for (int i = 0; i < arrayLength; ++i) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break fillItems;
                            }

                            String trackFileName = fileNames[i];
                            // AudioItem.Kind.valueOf throws IllegalArgumentException for a string
                            // that is not a constant name, so the types array must hold exact enum
                            // names.
                            AudioItem.Kind trackType = AudioItem.Kind.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.path = trackFileName;
                            builder.name = titles[i];
                            builder.description = descriptions[i];
                            builder.kind = trackType;
                            AudioItem track = builder.build();
                            expander.items.add(track);
                        }
                    }

                    expander.createdTime = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                // Order comes from getPlaylistMode, repeat starts OFF, and the owner name is the
                // class name, one of the fields syncServicePlaylist compares.
                expander.sourceType = Playlist.SourceType.AUTOMATIC;
                expander.order = this.getPlaylistMode();
                expander.repeat = Playlist.Repeat.OFF;
                expander.ownerName = this.getClass().getName();
                this.playlist = expander.build();
                // refreshList attaches the adapter and may start an autoplay track.
                this.refreshList();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // Rotation is read once from the default display.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the color from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates managed dialogs once per id. Both ways of leaving the info dialog clear
     * showingTrackInfo so it is not saved as showing. Cancelling the progress dialog stops the
     * running fetch and removes the dialog, so the next showDialog builds a fresh one and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh entry stays only while needRefreshAction is true. If a spinner was requested
     * before the menu existed, it starts now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels a running fetch so its callback does not open dialogs on a finishing activity, and
     * drops the service reference; the binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the list position and asks the manager to rebuild the playlist
     * from resources. Share prefers the service's current title and, for named items, its uri;
     * without a service track it uses the playlist's current item. The shuffle entries change the
     * mode and then leave consumed false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.Repeat.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.share:
                // Example: title "Evening Mix" on a named item gives the listening_to text for
                // "Evening Mix", a space, then the item's uri. A title equal to the no_track
                // string is not used.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getCurrentTitle();
                    if (currentTitle != null
                            && currentTitle.length() > 0
                            && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNamed()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                String text;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, AppSession.getAppName(this, this.accentColor));
                } else {
                    text = shareText;
                }

                Intent share_intent = new Intent(Intent.ACTION_SEND);
                share_intent.setType("text/plain");
                share_intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(share_intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.Order.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        // Unconsumed items, including both shuffle entries, go to the superclass, whose answer is
        // returned.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown. Artist, album, year, stream info and
     * description each show their heading, divider and text only when non-empty, so no blank
     * section remains. A missing title becomes the track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog lays out, when the
                        // ScrollView knows its content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset path: folder "music" and uri
                        // "a.mp3" give "music/a.mp3", while an empty or null folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio254180.AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                UrlInfoTask task = new UrlInfoTask(callback);
                this.infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Radio254180.NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups 1 to 3 passed in by setRingtoneWithPermission. Group 3
        // maps to type 4, the value getRingtoneTypeName accepts for an alarm. pendingTrackIndex
        // holds the track position. grantResults can be empty when the request is interrupted.
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the background, a playlist with a saved copy is refreshed according to the
     * manager's recorded status: EXPANDED starts a new expansion, SAVED a load that accepts a copy
     * up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            LoadStatus status = Radio254180_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration change is keeping state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read live from the dialog, since trackInfoScrollY is
     * otherwise only set when the dialog opens. The info strings are saved even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable(ARG_GETTINGINFO, this.trackInfoItem);
        }

        outState.putString(ARG_LASTBAD7HTML, this.lastBadHtml);
        outState.putBoolean(ARG_SHOWINGTRACKINFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View descriptionScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (descriptionScrollView != null) {
                this.trackInfoScrollY = descriptionScrollView.getScrollY();
                outState.putInt(ARG_SCROLLY, this.trackInfoScrollY);
            }
        }

        outState.putString(ARG_TITLE, this.trackInfoTitle);
        outState.putString(ARG_ALBUM, this.trackInfoAlbum);
        outState.putString(ARG_ARTIST, this.trackInfoArtist);
        outState.putString(ARG_YEAR, this.trackInfoYear);
        outState.putString(ARG_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(ARG_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(ARG_STARTPROGRESSWHENACTIONREADY, this.startProgressWhenReady);
        outState.putBoolean(ARG_NEEDREFRESHACTION, this.needRefreshAction);
        outState.putBoolean(ARG_PLAYLISTISEXPANDABLE, this.playlistExpandable);
        outState.putString(ARG_STATUSTEXT, this.statusText);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE unless a bind is already held or requested, so
     * repeated starts do not bind twice. Receivers for service, ringtone and playlist-manager
     * broadcasts are registered on the local broadcast manager, and the controls are redrawn from
     * any existing service state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent start_intent = new Intent("com.lanrelio.newappbebvoo.audio.action.START", null, this, AudioService.class);
            start_intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
            this.bindService(start_intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
            filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
            filter.addAction(AudioService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Reverses onStart. A playlist with a saved copy is saved unless the manager is already saving
     * or expanding. The sync task is cancelled, the service unbound, receivers unregistered, the
     * cached title and seek bar views dropped so they are looked up again, and the spinner
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio254180_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the foreground color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds a share sentence for an item. A present artist, album or year is added to the title
     * in parentheses: artist "A", album "B", year "1999" give "Song (A, B, 1999)"; album and year
     * alone give "Song (B, 1999)"; year alone gives "Song (1999)". Named items add a space and
     * their uri. With no title the uri alone is used. The result is passed through the
     * listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String list_text = "";
        if (item != null) {
            String item_title = item.title;
            if (item_title != null && item_title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean have_artist = artist != null && artist.length() > 0;
                boolean have_album = album != null && album.length() > 0;
                boolean have_year = year != null && year.length() > 0;
                if (have_artist || have_album || have_year) {
                    String details = item_title + " (";
                    if (have_artist) {
                        details = details + artist;
                        if (have_album) {
                            details = details + ", " + album;
                        }

                        if (have_year) {
                            details = details + ", " + year;
                        }
                    } else if (!have_album) {
                        if (have_year) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (have_year) {
                            details = details + ", " + year;
                        }
                    }

                    item_title = details + ")";
                }

                list_text = item.isNamed()
                        ? (item_title.length() > 0 ? item_title + " " : item_title) + item.uri
                        : item_title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    list_text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, list_text);
    }

    /**
     * Second step of a ringtone request, needing storage write permission. Without it, either a
     * rationale dialog or the system prompt appears, and the system result arrives in
     * onRequestPermissionsResult with the menu group as request code. With it, the group is mapped
     * to a RingtoneManager type and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes this listener for both buttons, so
                                // which decides: yes asks the system for the permission, no clears
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio254180.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case MENU_RINGTONE:
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_SOUND:
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_SOUND:
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON, passing maxAge in milliseconds; 0 is
     * passed when track info is involved. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent load_intent = new Intent("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.action.LOAD", null, this, Radio254180_PlaylistManager.class);
        load_intent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.FILENAME", "Radio254180_playlist.json");
        load_intent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(load_intent);
    }

    /**
     * Shows stream details. The fetch fields are cleared at once and the UI work is posted to the
     * handler. Identity with StreamInfo.empty() marks missing metadata; the stream's uri is then
     * stored in lastBadHtml so the next request skips the network and shows empty info directly.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description;
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (info.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, separated by the platform line
                        // separator.
                        description =
                                getString(
                                        info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + eol
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                        + eol
                                        + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                        + eol
                                        + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                        + eol
                                        + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                        lastBadHtml = item.uri;
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the uri whose metadata last came back empty; true otherwise.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Applies the order to the activity playlist and to the service's playlist, which may be the
     * same object, then persists the enum name with commit so the write finishes before returning.
     * A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.Order order, String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = order;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
        }

        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLISTMODE, order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for the repeat mode, except the service is updated through its setRepeatMode.
     */
    private void setRepeatMode(Playlist.Repeat repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }

        if (this.playlist != null) {
            this.playlist.repeat = repeat;
        }

        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEATMODE, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Yes and no share positiveListener; the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, positiveListener).setNegativeButton(android.R.string.no, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows and play hides only when shouldPlay is true and the service holds this playlist;
     * otherwise play shows and pause hides. Example: with another playlist playing, play stays
     * visible here.
     */
    private void updatePlayPauseButtons(boolean shouldPlay) {
        boolean playing_this = shouldPlay && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing_this) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing_this) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of a ringtone request when settings cannot be written: stores the request and, on
     * yes, opens the system screen for this package with request code 50, which onActivityResult
     * picks up.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.lanrelio.newappbebvoo"));
                                startActivityForResult(settingsIntent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. When the service
     * playlist equals the activity's current one, the new playlist is passed on with the service's
     * state. When they differ and the new one does not match the service's content, nothing is
     * handed over. Otherwise the service's current track is located in the new playlist and made
     * current there. With no service playlist the new one is simply given to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                Playlist current = this.playlist;
                boolean equal = true;
                if (current != servicePlaylist) {
                    // Field-by-field equality over the ten listed fields; the same object counts
                    // as equal without comparison.
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtils.equal(servicePlaylist.sourceType, other.sourceType)
                                || !ObjectUtils.equal(servicePlaylist.ownerName, other.ownerName)
                                || !ObjectUtils.equal(servicePlaylist.title, other.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.playOrder, other.playOrder)
                                || !ObjectUtils.equal(servicePlaylist.loadState, other.loadState)
                                || !ObjectUtils.equal(servicePlaylist.repeat, other.repeat)
                                || !ObjectUtils.equal(servicePlaylist.tag, other.tag)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.id, other.id)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist, first by item, then by path.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex:
                    {
                        // The service's own index is kept when it points at the track the service
                        // is playing; otherwise the new items are searched by equals, then by uri
                        // ignoring case. Example: service on "Track.MP3" and new item 2 with uri
                        // "track.mp3" give index 2. No match leaves -1, and the new playlist's
                        // index is untouched.
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem:
                                {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                                index = i;
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means resolve the primary color of the toolbar_theme attribute; if that attribute is
     * missing, textColor keeps its prior value. toolbarAccentColor is textColor adjusted for the
     * theme. The play, pause and stop icons are then tinted with SRC_IN and the title and time
     * text recolored.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbar_theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbar_theme_id));
                this.textColor = foregroundColor;
            }
        } else {
            this.textColor = foregroundColor;
        }

        this.toolbarAccentColor = this.textColor;
        int toolbar_theme_id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            this.toolbarAccentColor = ThemeUtils.adjustColor(ThemeUtils.themedContext(this, toolbar_theme_id), this.textColor);
        }

        ImageView play_drawable = (ImageView) this.findViewById(R.id.play);
        if (play_drawable != null) {
            play_drawable.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_drawable = (ImageView) this.findViewById(R.id.pause);
        if (pause_drawable != null) {
            pause_drawable.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title_view = (TextView) this.findViewById(R.id.track_title);
        if (title_view != null) {
            title_view.setTextColor(this.textColor);
        }

        TextView time_view = (TextView) this.findViewById(R.id.time_current);
        if (time_view != null) {
            time_view.setTextColor(this.textColor);
        }

        ImageView stop_drawable = (ImageView) this.findViewById(R.id.stop);
        if (stop_drawable != null) {
            stop_drawable.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final ringtone step. External storage must be mounted, the playlist and a valid row must
     * exist, the row must not be a live stream, and a ringtone also needs telephony. When all
     * hold, SetRingtoneService is started with the item, the playlist folder and the type; each
     * failed check shows its own toast.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem currentTrack;
                if (this.playlist.isValidIndex(trackIndex)) {
                    currentTrack = this.playlist.getItem(trackIndex);
                } else {
                    currentTrack = null;
                }

                if (currentTrack != null) {
                    if (currentTrack.kind.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent set_intent = new Intent(this, SetRingtoneService.class);
                        set_intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, currentTrack);
                        set_intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, this.playlist.folder);
                        set_intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
                        this.startService(set_intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a row: moves the playlist cursor, then takes the track from the adapter's playlist,
     * and if that yields no item nothing plays. The service gets this playlist and the play
     * action; clearing trackTitleView makes updatePlaybackUi set the new title. If the service is
     * not bound yet, it is bound with the play intent and the connection callback redraws the
     * controls.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track;
        if (adapter != null) {
            track = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        } else {
            track = null;
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setShouldAutoplay(false);
            Intent play_intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play_intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            this.startService(play_intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(play_intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Stores the text in statusText for saving and for the receiver's checks, then displays it
     * when the title view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps RingtoneManager types to display names; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Rebuilds the playlist in the manager from the resource arrays. An empty template carrying
     * id, order, repeat and owner is handed over through the manager's static setCurrentPlaylist,
     * the array resource ids travel as extras, and saving after expansion is requested. The
     * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio254180_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.sourceType = Playlist.SourceType.AUTOMATIC;
        expander.order = this.getPlaylistMode();
        expander.repeat = Playlist.Repeat.OFF;
        expander.ownerName = this.getClass().getName();
        Radio254180_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254180_track_files);
        expandIntent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254180_track_titles);
        expandIntent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254180_track_descriptions);
        expandIntent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254180_track_types);
        expandIntent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.FILENAME", "Radio254180_playlist.json");
        expandIntent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only its playlist is
     * swapped, then the saved first visible row is scrolled to. With the service available, a
     * pending autoplay runs only if the service is stopped, or paused on other content, so
     * playback of this playlist is not interrupted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity serves as context, click listener and menu listener for the adapter.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int list_index = prefs.getInt(PREF_LISTINDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(list_index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean service_has_our_playlist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused with another
                // playlist. Example: a service paused on this playlist is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !service_has_our_playlist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean service_has_our_playlist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !service_has_our_playlist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Player settings file shared by name, separate from the activity-private preferences that
     * hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.lanrelio.newappbebvoo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved order wins; otherwise the activity playlist's order, then the service's, then
     * SEQUENTIAL. valueOf throws if the stored name is not a constant.
     */
    private Playlist.Order getPlaylistMode() {
        // The order stored by setPlaylistMode comes first.
        String savedOrder = this.getPlayerPreferences().getString(PREF_PLAYLISTMODE, null);
        Playlist.Order playOrder = savedOrder != null ? Playlist.Order.valueOf(savedOrder) : null;
        if (playOrder == null) {
            if (this.playlist != null) {
                return this.playlist.playOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistOrder();
            }
            playOrder = Playlist.Order.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's state name and current index. Skipped entirely before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int list_index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (list_index == RecyclerView.NO_POSITION) {
                list_index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, list_index);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYERSTATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENTTRACK, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether playing, paused or
     * stopped; most UI updates use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Removes the pending tick and leaves the time text visible; skipped while the time view is
     * not yet known.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            Blinker timeBlinker = this.blinker;
            timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
            timeBlinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the first tick after delayMillis; the running flag prevents a second post.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            Blinker timeBlinker = this.blinker;
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.delayMillis);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and resets the time text to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Below API level M there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with a ProgressBar; if the menu item is not ready,
     * startProgressWhenReady is left true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Removing the action view restores the refresh icon, and the deferred start flag is cleared
     * as well.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service, only when it holds this playlist. The title is
     * refreshed only when trackTitleView is null; the time text shows the position or 0:00, and
     * progress polling restarts while playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this playlist to the manager through its static setCurrentPlaylist before starting the
     * save, since the Intent carries only the file name.
     */
    private void savePlaylist() {
        Intent save_intent = new Intent("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.action.SAVE", null, this, Radio254180_PlaylistManager.class);
        save_intent.putExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.FILENAME", "Radio254180_playlist.json");
        Radio254180_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(save_intent);
    }

    /**
     * Shows the stream metadata fetched for a track.
     */
    final class StreamInfoCallback implements StreamInfoTask.Listener {
        /**
         * Row whose title and description are shown alongside the fetched stream metadata.
         */
        private final AudioItem item;

        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            showTrackInfo(item, info);
        }
    }

    /**
     * Shows the tag information read from an asset or URL.
     */
    final class TrackInfoCallback implements InfoTask.Listener {
        /**
         * Row whose title is used when the fetched title is empty; onTrackInfo clears the fetch
         * fields, then posts the dialog work to the handler.
         */
        private final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SetRingtoneService.BROADCAST_RINGTONE_SET.equals(action)) {
                SetRingtoneService.BROADCAST_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. Whether the service holds our playlist is worked out
     * before the playlist is replaced, since afterwards the comparison would use the new one.
     * Loaded and expanded results both install the new playlist with repeat OFF and the saved
     * order, sync it into the service and redraw the list; only a load is saved again, since
     * expandPlaylist already asked for saving. A failed load starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceHasOurPlaylist = false;
            if (loaded) {
                // A service with no playlist also counts as holding ours, so it receives the new
                // one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    serviceHasOurPlaylist = true;
                }

                Playlist.Repeat repeat = Playlist.Repeat.OFF;
                Playlist.Order order = getPlaylistMode();
                Playlist loadedPlaylist = Radio254180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeat;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    serviceHasOurPlaylist = true;
                }

                Playlist.Repeat repeat = Playlist.Repeat.OFF;
                Playlist.Order order = getPlaylistMode();
                Playlist loadedPlaylist = Radio254180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeat = repeat;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            if (!"com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanrelio.newappbebvoo.Radio254180.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanrelio.newappbebvoo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update title,
     * buttons, blinking and progress, then redraw the list so row markers follow. Position changes
     * update the seek bar and time, now-playing text updates the title, and errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                // valueOf throws if the extra is missing or not a State name, so the service must
                // send one of the State names.
                String state_string = intent.getStringExtra(AudioService.EXTRA_STATE);
                intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.State.valueOf(state_string)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is cleared, while the no-track string is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
                setCurrentTimeText(TimeFormat.format(position));
                return;
            }
            if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no_track string. A title arriving while the service is
                // stopped and a real title is showing is replaced by an empty string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!AudioService.BROADCAST_TRACK_CHANGED.equals(action)
                    && AudioService.BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A {@link Runnable} to display the "no current track" {@link Toast}.
     */
    private static final class NoTrackRunnable implements Runnable {
        /**
         * Held weakly so a posted runnable does not keep a finished activity alive; if the
         * activity is gone, the toast is skipped.
         */
        final WeakReference<Radio254180> activityRef;

        NoTrackRunnable(Radio254180 activity) {
            activityRef = new WeakReference<Radio254180>(activity);
        }

        @Override
        public void run() {
            Radio254180 activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            Toast.makeText(activity, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
    }   // class NoTrackRunnable

    /**
     * A {@link Runnable} to display the asset error {@link Toast}.
     */
    private static final class AssetErrorRunnable implements Runnable {
        /**
         * Held weakly like NoTrackRunnable; the message names the uri and mentions assets when the
         * playlist has a folder, resources otherwise.
         */
        final WeakReference<Radio254180> activityRef;
        final AudioItem item;

        AssetErrorRunnable(Radio254180 activity, AudioItem item) {
            activityRef = new WeakReference<Radio254180>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Radio254180 activity = this.activityRef.get();
            if (activity == null)
                return;
            int stringId;
            Playlist playlist = activity.playlist;
            if (playlist != null && playlist.folder != null &&
                    !"".equals(playlist.folder)) {
                stringId = R.string.error_unable_to_retrieve_track_from_assets;
            } else {
                stringId = R.string.error_unable_to_retrieve_track_from_resources;
            }
            String message = activity.getString(stringId, item.uri);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }   // class AssetErrorRunnable

    /**
     * Background reconciliation of cache entries with the playlist and the service. activity must
     * be set before execute, since doInBackground reads it without a check. It returns whether any
     * entry changed, and onPostExecute then redraws the list unless cancelled; the loops stop
     * early on cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio254180 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean itemsChanged = false;
            // Storage counts as ready when mounted read-write or read-only; the Wi-Fi state
            // decides whether queued entries are queued again.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean externalStorageReady =
                        Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (this.activity.audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    // When the service holds other content, AudioItem.emptyItem() is used as the
                    // service item.
                    if (playlistPlaying) {
                        serviceItem = this.activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.emptyItem();
                    }
                    int playlistSize = this.activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlaybackItem;
                            // Uris are normalized and compared ignoring case, so two spellings
                            // differing only in letter case match.
                            if (serviceItem != null && item.uri != null && serviceItem.uri != null) {
                                isPlaybackItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));
                            } else {
                                isPlaybackItem = false;
                            }
                            if (this.activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                // A pinned entry stays pinned only while storage is ready and its
                                // file exists. An unpinned DOWNLOADED entry is pinned if its file
                                // exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(externalStorageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemPinned(itemUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemUri, CacheItem.Status.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.Status state = cacheItem.state;
                                // With Wi-Fi, QUEUED cacheable non-stream entries are queued
                                // again. PLAYING or STREAMING entries that are not the service's
                                // current track on this playlist become STOPPED.
                                if (wifiConnected && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.kind.isStream()) {
                                        this.activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playlistPlaying || !isPlaybackItem)) {
                                    this.activity.audioCacheService.setItemState(itemUri, CacheItem.Status.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The playback row's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the entry is
                            // left unchanged.
                            if (playlistPlaying && isPlaybackItem) {
                                CacheItem.Status playbackState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.Status.STREAMING;
                                    } else {
                                        playbackState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(itemUri, playbackState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and download checks run.
                    int playlistSize = this.activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    if (externalStorageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPinned(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemUri, CacheItem.Status.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!this.isCancelled() && itemsChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
