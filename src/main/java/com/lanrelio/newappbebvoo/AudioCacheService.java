/*
 * Keeps an in-memory audio cache map, keyed by download URL, and coordinates four helper services
 * (AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater) that load, save,
 * download and record entries. Requests come in as start intents handled by onStartCommand, or as
 * direct calls from bound clients. Each helper reports back through local broadcasts to one of the
 * inner receivers registered in onCreate. The receivers update currentMap, send this service's own
 * BROADCAST_ events, and clear the in-flight markers loadingFilename, savingFilename,
 * downloadingKeys and activeDownloads. While any download is counted the service stays in the
 * foreground; when the count reaches zero it saves if changed and leaves the foreground.
 */
package com.lanrelio.newappbebvoo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call the public item methods
 * directly. Started clients send the ACTION_ intents below. Either way, the work reads and changes
 * currentMap, the map selected for currentFilename.
 */
public class AudioCacheService extends Service implements AudioCacheManager 
{
    /**
     * Actions dispatched by onStartCommand. ACTION_START only starts the service, so onCreate
     * registers the receivers before any other request arrives.
     */
    public static final String ACTION_START = "com.lanrelio.newappbebvoo.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.lanrelio.newappbebvoo.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SAVE_CACHE = "com.lanrelio.newappbebvoo.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.lanrelio.newappbebvoo.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.lanrelio.newappbebvoo.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lanrelio.newappbebvoo.AudioCache.action.DELETE";

    /**
     * Events this service sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this app's process get them.
     */
    public static final String BROADCAST_LOADED = "com.lanrelio.newappbebvoo.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.lanrelio.newappbebvoo.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.lanrelio.newappbebvoo.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lanrelio.newappbebvoo.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.lanrelio.newappbebvoo.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_SAVED = "com.lanrelio.newappbebvoo.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.lanrelio.newappbebvoo.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.lanrelio.newappbebvoo.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_STATUS_CHANGE = "com.lanrelio.newappbebvoo.AudioCache.broadcast.STATUS_CHANGE";

    public static final String CATEGORY_SERVICE = NotificationCompat.CATEGORY_SERVICE;

    /**
     * Extra keys written on intents to the helper services and read back from their result
     * broadcasts. A helper's values are only seen here if it uses these exact strings.
     */
    public static final String EXTRA_FILENAME = "com.lanrelio.newappbebvoo.extra.FILENAME";
    protected static final String EXTRA_ONLY_IF_CHANGED = "com.lanrelio.newappbebvoo.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_TIMESTAMP = "com.lanrelio.newappbebvoo.extra.TIMESTAMP";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lanrelio.newappbebvoo.extra.MERGE_AND_DELETE";
    protected static final String EXTRA_STATUS = "com.lanrelio.newappbebvoo.extra.STATUS";
    protected static final String EXTRA_FROM_URI = "com.lanrelio.newappbebvoo.extra.FROM_URI";
    protected static final String EXTRA_TO_PATH = "com.lanrelio.newappbebvoo.extra.TO_PATH";
    protected static final String EXTRA_ACCEPT_HEADER = "com.lanrelio.newappbebvoo.extra.ACCEPT_HEADER";
    protected static final String EXTRA_AUTOPLAY = "com.lanrelio.newappbebvoo.extra.AUTOPLAY";
    protected static final String EXTRA_AUTOPLAY_INTENT = "com.lanrelio.newappbebvoo.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.lanrelio.newappbebvoo.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.lanrelio.newappbebvoo.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.lanrelio.newappbebvoo.extra.ERROR_MESSAGE";
    protected static final String EXTRA_FILE = "com.lanrelio.newappbebvoo.extra.FILE";
    private static final String EXTRA_OVERWRITE = "com.lanrelio.newappbebvoo.extra.OVERWRITE";

    /**
     * Static, so registered maps outlive a single service instance and can be reached by name
     * through putCache and getCache. It is created lazily by the first putCache with a non-empty
     * name.
     */
    private static Map<String,AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when startSaver launches a save. It is copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the save in flight, or empty. startSaver drops a request for the same name while it
     * is set. Only saver broadcasts for this name are acted on, and each of those outcomes resets
     * it to empty.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in flight, or empty. loadCache skips a request for this name, so asking
     * twice before a result starts the loader only once.
     */
    private String loadingFilename;
    /**
     * Number of downloads holding the foreground notification. It is never left below zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URL keys this service is tracking as downloading. removeDownloading resets it to null once
     * it is empty, so every reader checks for null first.
     */
    private Set<String> downloadingKeys;

    /**
     * Cache file that currentMap belongs to. It is the default name for save and load intents
     * without EXTRA_FILENAME, and the downloader receiver compares result tags against it.
     */
    String currentFilename = "";
    AudioCacheMap currentMap;
    private StatusListener statusListener;

    /**
     * A load waiting for the running save to finish. Each saver outcome for the pending name
     * starts loadCache with it and clears it. loadCache also clears it when it starts a load for
     * that same name.
     */
    private String queuedFilename = "";

    LocalBroadcastManager broadcastManager;
    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. selectCache and
     * mergeAndDelete attach it again to maps taken from the static caches.
     */
    private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Status listener for relaying status broadcasts through the service
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // Stamping the change time here makes hasUnsavedChanges true. That lets an
            // ONLY_IF_CHANGED save request, or the save in finishDownload and onDestroy, write the
            // new status.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The map made here has no status listener until onCreate sets statusCallback. Status changes
     * made before then are not broadcast.
     */
    public AudioCacheService()
    {
        currentMap = new AudioCacheMap(mapCallback);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder holding this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one used in getNotificationBuilder. The channel is low importance, secret on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, with a private one before a listener is
        // attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(mapCallback);
        }
        currentMap.statusListener = statusCallback;

        // Each receiver is registered once per instance. onDestroy unregisters it and nulls the
        // field. The filters carry CATEGORY_DEFAULT, as the helper broadcasts do here.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            filter.addAction(FileDownloader.BROADCAST_STARTED);
            filter.addAction(FileDownloader.BROADCAST_PROGRESS);
            filter.addAction(FileDownloader.BROADCAST_CANCELLED);
            filter.addAction(FileDownloader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) 
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
            filter.addAction("com.lanrelio.newappbebvoo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(AudioCacheSaver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver is not blocked by a
                // leftover name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
            filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
            filter.addAction("com.lanrelio.newappbebvoo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
            filter.addAction("com.lanrelio.newappbebvoo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // Unknown actions fall through every branch and only return START_NOT_STICKY.
        if (action.equals(ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the selected cache when no name is given. If both are empty,
            // startSaver ignores the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed after the last
            // completed save started.
            boolean checkChange = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!checkChange || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as the save branch. loadCache ignores an empty name.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // EXTRA_FROM_URI is the cache key. The autoplay PendingIntent is passed through to the
            // downloader and fired when the file arrives.
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            delete(url);
        }
        // If the system kills the service, it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() 
    {
        // Receivers are unregistered first, so helper broadcasts that arrive later no longer
        // change this instance's fields.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before currentMap is cleared, because saveIfChanged reads it. startSaver
        // publishes the map in the static caches under its filename, and the saver intent carries
        // only that filename.
        saveIfChanged();

        if (currentMap != null)
        {
            // The map may stay registered in the static caches. Detaching both callbacks stops it
            // from calling into this destroyed service.
            currentMap.statusListener = null;
            currentMap.callback = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Each item accessor falls back to an empty item, false or "" once onDestroy has cleared
     * currentMap.
     */
    public final CacheItem getItem(String key)
    {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key)
    {
        return currentMap != null && currentMap.contains(key);
    }

    public final boolean isCached(String key)
    {
        return currentMap != null && currentMap.isCached(key);
    }

    public final String getItemPath(String key)
    {
        return currentMap != null ? currentMap.getPath(key) : "";
    }

    public final void setItemState(String key, CacheItem.Status status)
    {
        if (currentMap != null) currentMap.setStatus(key, status);
    }

    /**
     * Pinning is stored as the map's cached flag.
     */
    public final void setItemPinned(String key, boolean pinned)
    {
        if (currentMap != null)
        {
            currentMap.setCached(key, pinned);
        }
    }

    public final void setItemProgress(String key, int progress)
    {
        if (currentMap != null) currentMap.setProgress(key, progress);
    }

    /**
     * If no map is registered under filename, a new empty map is created, registered, made
     * current, and filled by a background load. Otherwise the registered map gets this service's
     * callbacks, optionally takes a merge of the current map when they are different objects, and
     * becomes current. Setting currentFilename in both cases is what lets the loader receiver
     * accept the LOADED broadcast for this name.
     */
    final void selectCache(String filename, boolean copyFromCurrent)
    {
        AudioCacheMap map = getCache(filename);
        if (map == null)
        {
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.statusListener = statusCallback;
            putCache(filename, currentMap);
            loadCache(filename);
        }
        else
        {
            map.callback = mapCallback;
            map.statusListener = statusCallback;
            if (copyFromCurrent && currentMap != null && map != currentMap)
            {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    final boolean isDownloading(String key)
    {
        // Only keys added by download or by the STARTED handler count. A null key is never
        // downloading.
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    public final boolean enqueueDownload(String key)
    {
        // Queues a plain download with no overwrite and no autoplay callback.
        return download(key, false, false, null);
    }

    public final boolean delete(final String key)
    {
        // Returns false when there is no map, the key is empty, NetworkUtils reports no network,
        // or the key is not cached.
        if (currentMap == null || key == null || key.length() <= 0 || !NetworkUtils.isAvailable())
        {
            return false;
        }
        else if (currentMap != null && currentMap.isCached(key))
        {
            final String path = currentMap.getPath(key);
            // With an empty stored path the call still returns true, but the entry is left
            // unchanged.
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    // Deletion runs as a task, and its callback updates the map that was current
                    // when it started, which onDestroy or a new selection may since have replaced.
                    final AudioCacheMap map = currentMap;
                    // The file is removed off the calling thread. Success clears the cached flag,
                    // resets the status to READY and broadcasts DELETED; failure broadcasts ERROR
                    // with the path. The method returns true before that result is known.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success)
                        {
                            if (success)
                            {
                                map.setCached(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[] {path});
                    return true;
                }
                else
                {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentMap.setCached(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    final void saveCache(String filename)
    {
        // All checks, and publishing the map, happen in startSaver.
        startSaver(filename, currentMap);
    }

    final void loadCache(String filename)
    {
        // Empty names and the name already loading are ignored. loadingFilename is cleared only by
        // the loader receiver, onCreate or onDestroy.
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFilename))
            {
                // The loader is started as a plain service, and its result comes back to
                // AudioCacheLoaderReceiver.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename))
                {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Runs for a merge-flagged LOADED result. It folds the map registered under filename into the
     * current cache and removes that file. Example: with current "b" and filename "a", map_a takes
     * a merge of map_b, becomes current and is registered under "b", and "a" is deleted, marked
     * not found and unregistered. It returns false for the current name, an empty name, or a name
     * with no registered map.
     */
    private boolean mergeAndDelete(String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
        {
            return false;
        }
        else
        {
            AudioCacheMap map = getCache(filename);
            if (map != null)
            {
                if (map != null)
                {
                    map.callback = mapCallback;
                    map.statusListener = statusCallback;
                    if (map != currentMap && currentMap != null)
                    {
                        map.merge(currentMap);
                    }
                    currentMap = map;
                    putCache(currentFilename, currentMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                    // the result of deleting the merged cache file is ignored
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean success)
                        {
                        }
                    }).execute(new String[] {path});
                }

                // Records the removed name under the "notfound_" prefix in this service's
                // preferences.
                AudioCacheService.markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && caches != null)
                {
                    caches.remove(filename);
                }
                return true;
            }
            return false;
        }
    }

    private void requestSetDownloaded(String filename, String from, String to, Intent extraIntent)
    {
        // All three values are required; otherwise no update is requested. The broadcast's extras
        // are copied first, and the three explicit extras written after them replace any copied
        // values with the same keys.
        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty())
        {
            Intent intent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED,
                                       null,
                                       getApplicationContext(),
                                       AudioCacheUpdater.class);
            if (extraIntent != null)
            {
                intent.putExtras(extraIntent.getExtras());
            }
            intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, filename);
            intent.putExtra(AudioCacheUpdater.EXTRA_KEY, from);
            intent.putExtra(AudioCacheUpdater.EXTRA_PATH, to);
            // ContextCompat starts a foreground service on API 26 and later and a plain service
            // below that. The updater reports back to AudioCacheUpdaterReceiver.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static void putCache(String filename, AudioCacheMap audioCacheMap)
    {
        // Empty names are ignored. A null map removes the name's entry.
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (audioCacheMap == null)
                {
                    caches.remove(filename);
                }
                else
                {
                    caches.put(filename, audioCacheMap);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for an empty name, before any putCache, or when nothing is registered under
        // the name.
        if (filename == null || filename.length() <= 0)
        {
            return null;
        }
        else
        {
            return caches != null ? caches.get(filename) : null;
        }
    }

    private boolean hasUnsavedChanges()
    {
        // Both times are wall-clock milliseconds. lastChangeTime moves on every status change and
        // on a completed load. lastSaveTime moves only when the saver reports SAVED for the
        // pending filename, to the time that save started. A change at 1,300 after a save started
        // at 1,200 counts as unsaved; one at 1,000 does not.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        // Takes the current name and map together, so the save uses a matching pair.
        String filename = currentFilename;
        AudioCacheMap map = currentMap;
        if (hasUnsavedChanges())
        {
            System.currentTimeMillis();
            startSaver(filename, map);
        }
    }

    private static void markNotFound(Context context, String filename) 
    {
        // Writes asynchronously with apply. Empty names are not recorded.
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap audioCacheMap)
    {
        // A request for the name already saving is dropped, not queued. A different name replaces
        // savingFilename, so the earlier save's result no longer matches and is ignored. Example:
        // saving "a", then "b", leaves SAVED for "a" without effect on lastSaveTime.
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, audioCacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent)
    {
        // An already tracked key returns true without changing the count or the notification.
        if (isDownloading(key)) return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each call that passes the duplicate check raises activeDownloads and enters the
        // foreground before any other check. finishDownload lowers the count when a result for a
        // tracked key arrives, or at once when no download starts.
        activeDownloads++;
        // The foreground notification shares its id with the progress updates, so those updates
        // replace it in place.
        this.startForeground(R.id.audio_download_notification, notification);
        if (currentMap == null || key == null || key.length() <= 0) 
        {
            finishDownload();
            return false;
        }
        else if (!overwrite && currentMap.isCached(key))
        {
            String path = currentMap.getPath(key);
            File file = new File(path);
            if (file.exists())
            {
                currentMap.setStatus(key, CacheItem.Status.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra(EXTRA_FROM_URI, key);
                cachedIntent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(cachedIntent);
                finishDownload();
                return true;
            }
        }
        // a cached entry whose file is missing is downloaded again
        if (NetworkUtils.isAvailable())
        {
            // The destination filename is generated and stored before the downloader starts, so
            // getPath(key) already returns the target path.
            currentMap.setStatus(key, CacheItem.Status.QUEUED);
            new File(currentMap.getDirectory()).mkdirs();
            String destination = currentMap.generateFilename(key);
            currentMap.setFilename(key, destination);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra(EXTRA_FROM_URI, key);
            downloaderIntent.putExtra(EXTRA_TO_PATH, currentMap.getPath(key));
            downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the request with the selected cache name. If another cache is selected when the
            // result arrives, the receiver forwards it to AudioCacheUpdater for the tagged file.
            downloaderIntent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (intent != null)
            {
                downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
            }
            downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.lanrelio.newappbebvoo.extra.UNACCEPTABLE_MIME_TYPES", list);
            startService(downloaderIntent);
            // Tracking the key stops the STARTED handler from counting this download a second
            // time. It also makes the later result call finishDownload.
            addDownloading(key);
            return true;
        }
        // No network: the count raised above is taken back at once.
        finishDownload();
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is kept and reused. download resets its text, and progress updates change
        // the text and bar on the same builder.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(AudioCacheService.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        
        return notificationBuilder;
    }

    /**
     * Sent when a selected load or a merge-and-delete completes, carrying the cache filename.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URL key and the local path of the finished file.
     */
    final void broadcastDownloaded(String from, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no message is available. EXTRA_FILE is empty, and no EXTRA_ERROR_MESSAGE is sent.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    private void removeDownloading(String key)
    {
        // Dropping the set once it is empty keeps isDownloading's null check meaningful.
        if (this.downloadingKeys != null)
        {
            this.downloadingKeys.remove(key);
            if (this.downloadingKeys.isEmpty()) this.downloadingKeys = null;
        }
    }

    private void finishDownload()
    {
        // Example: two downloads give a count of 2. The first result lowers it to 1 and the
        // service stays in the foreground. The second lowers it to 0, saves any unsaved changes,
        // and removes the notification through stopForeground(true). A surplus call is clamped
        // back to 0.
        --this.activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            this.stopForeground(true);
        }
    }

    private static String baseName(String path)
    {
        if (path == null)
        {
            return "";
        }

        // The last '/' wins, and '\\' is used only when the path has no '/'. Example:
        // "C:\\x\\y.mp3" gives "y.mp3", "d/a\\b.mp3" gives "a\\b.mp3", and a path with neither is
        // returned whole.
        int slashIndex = path.lastIndexOf('/');
        int backslashIndex = path.lastIndexOf('\\');
        int index = slashIndex >= 0 ? slashIndex : backslashIndex;
        return index >= 0 ? path.substring(index + 1) : path;
    }

    private void addDownloading(String key)
    {
        // Created lazily. ArraySet ignores a key that is already present.
        if (downloadingKeys == null) downloadingKeys = new ArraySet<>();
        downloadingKeys.add(key);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Handles the loader's four outcomes. A merge-flagged outcome never touches
            // loadingFilename; the others act only for the pending or selected name.
            if (AudioCacheLoader.BROADCAST_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // A merge-flagged load is folded into the current cache instead of being
                    // selected.
                    if (mergeAndDelete)
                    {
                        if (mergeAndDelete(filename))
                        {
                            // The merge changed the current map, so it counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // Copying the current map in merges any entries changed in memory while
                        // the load ran into the loaded map.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        // Treated as a change, so the next ONLY_IF_CHANGED save writes the loaded
                        // state.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.lanrelio.newappbebvoo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if (AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge-flagged missing file is only recorded as not found, with no broadcast. A
                // missing file for the pending load is reported as a generic ERROR.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if (AudioCacheLoader.BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-flagged errors are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every outcome for the pending save clears savingFilename and then starts a queued
            // load, so a load requested during a save runs after the save.
            if (AudioCacheSaver.BROADCAST_SAVED.equals(action))
            {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // The save's start time marks the state it wrote as saved for
                    // hasUnsavedChanges; changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // loadCache is called before queuedFilename is cleared, so its own check also
                    // sees the queued name.
                    boolean loadingQueued = queuedFilename != null && queuedFilename.length() > 0;
                    if (loadingQueued)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.lanrelio.newappbebvoo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    boolean loadingQueued = queuedFilename != null && queuedFilename.length() > 0;
                    if (loadingQueued)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if (AudioCacheSaver.BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save also leaves lastSaveTime unchanged.
                    broadcastError();

                    savingFilename = "";

                    boolean loadingQueued = queuedFilename != null && queuedFilename.length() > 0;
                    if (loadingQueued)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String intentCacheFilename = intent.getStringExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME);
            // A result counts for the current map when its cache tag equals currentFilename.
            // Untagged results count only when the key is already in currentMap.
            boolean fromCurrentMap = (intentCacheFilename != null && intentCacheFilename.equals(currentFilename));

            if (FileDownloader.BROADCAST_STARTED.equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0)
                {
                    // Updates the current map's status and announces DOWNLOADING for the key.
                    boolean validRecipient = fromCurrentMap || currentMap.contains(key);
                    if (validRecipient)
                    {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Downloads started elsewhere are added to downloadingKeys and counted
                        // here as well. Their later DOWNLOADED, CANCELLED or ERROR broadcasts are
                        // then treated as this service's own.
                        if (!isDownloading(key)) activeDownloads++;
                        addDownloading(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0)
                {
                    boolean validRecipient = fromCurrentMap || currentMap.contains(key);
                    if (validRecipient)
                    {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // Marks the entry cached and DOWNLOADED, then fires the autoplay
                        // PendingIntent if one came with the result. A cancelled PendingIntent is
                        // ignored.
                        currentMap.setCached(key, true);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            PendingIntent callback = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (callback != null)
                            {
                                try
                                {
                                    callback.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                        // fromSelf must be read before removeDownloading, which would make
                        // isDownloading false for this key.
                        boolean fromSelf = fromCurrentMap || isDownloading(key);
                        removeDownloading(key);
                        broadcastDownloaded(key, toPath);

                        if (fromSelf)
                        {
                            finishDownload();
                        }
                    }
                    // downloads for another cache file are recorded by the updater
                    if (!fromCurrentMap)
                    {
                        // This also runs when the current map holds the key but the tag names
                        // another cache, so both maps record the file. A null tag is dropped by
                        // requestSetDownloaded.
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        requestSetDownloaded(intentCacheFilename, key, toPath, intent);
                    }
                }
            }
            else if (FileDownloader.BROADCAST_PROGRESS.equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0)
                {
                    boolean validRecipient = fromCurrentMap || currentMap.contains(key);
                    if (validRecipient)
                    {
                        // A missing total defaults to 0. A max of 0 with indeterminate false shows
                        // no progress bar.
                        long current = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0L);
                        long total = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0L);

                        String text = "";
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (toPath != null)
                        {
                            text = baseName(toPath);
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)total, (int)current, false)
                            .build();
                        // Uses the foreground notification's id, so the ongoing notification is
                        // updated, not duplicated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (FileDownloader.BROADCAST_CANCELLED.equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0)
                {
                    boolean validRecipient = fromCurrentMap || currentMap.contains(key);
                    if (validRecipient)
                    {
                        // Results for the current map, or for tracked keys, release their count.
                        currentMap.setStatus(key, CacheItem.Status.CANCELLED);

                        boolean fromSelf = fromCurrentMap || isDownloading(key);
                        if (fromSelf)
                        {
                            removeDownloading(key);
                            finishDownload();
                        }
                    }
                }
            }
            else if (FileDownloader.BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key != null && key.length() > 0)
                {
                    boolean validRecipient = fromCurrentMap || currentMap.contains(key);
                    if (validRecipient)
                    {
                        // Sends the downloader's message when present, or a generic ERROR
                        // otherwise. The count is then released as for a cancellation.
                        currentMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(key, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean fromSelf = fromCurrentMap || isDownloading(key);
                        if (fromSelf)
                        {
                            removeDownloading(key);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Handles results of requestSetDownloaded for other caches. The current map is not
            // changed here, and DOWNLOADED is broadcast whether or not the key is tracked.
            if (AudioCacheUpdater.BROADCAST_SAVED.equals(action))
            {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);

                    // The autoplay values are the ones copied into the updater intent from the
                    // downloader's broadcast.
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent callback = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (callback != null)
                        {
                            try
                            {
                                callback.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // Only a key still tracked releases a count, so a result already settled by
                    // FileDownloaderReceiver is not counted twice.
                    boolean fromSelf = isDownloading(key);
                    if (fromSelf)
                    {
                        removeDownloading(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lanrelio.newappbebvoo.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // A cancelled or failed update only releases the count for a tracked key. No
                    // event is broadcast.
                    boolean fromSelf = isDownloading(key);
                    if (fromSelf)
                    {
                        removeDownloading(key);
                        finishDownload();
                    }
                }
            } else if (AudioCacheUpdater.BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    boolean fromSelf = isDownloading(key);
                    if (fromSelf)
                    {
                        removeDownloading(key);
                        finishDownload();
                    }
                }
            }
        }
    }
}
