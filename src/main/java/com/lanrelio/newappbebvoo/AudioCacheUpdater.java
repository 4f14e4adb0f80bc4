/*
 * Marks one key as downloaded in a named cache file. It works on the live map registered under
 * that name when there is one, so memory and file stay in step, and otherwise on a copy read from
 * disk.
 */
package com.lanrelio.newappbebvoo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the foreground:
 * EXTRA_KEY becomes cached at EXTRA_PATH and DOWNLOADED in the file named by
 * EXTRA_AUDIO_CACHE_FILENAME (and in its map, when one is registered). Reports SAVED or ERROR
 * with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.lanrelio.newappbebvoo.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.lanrelio.newappbebvoo.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.lanrelio.newappbebvoo.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lanrelio.newappbebvoo.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.lanrelio.newappbebvoo.extra.KEY";
    public static final String EXTRA_PATH = "com.lanrelio.newappbebvoo.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        // All three extras are required; when any is missing, nothing is touched and the request
        // reports ERROR.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // With no registered map, it starts from the file when that exists, or else
                    // from an empty map, from which the write below creates the file.
                    map = new AudioCacheMap(null);
                    if (file.exists()) {
                        map.readFrom(file);
                    }
                }
                map.setCached(key, true);
                // Only the file name is kept, since getPath resolves names against getDirectory;
                // if the key had a file under another name, setFilename deletes it.
                map.setFilename(key, new File(path).getName());
                // A map read from disk here has no statusListener, so only a registered map tells
                // anyone about the change.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written back, replacing the file.
                map.writeTo(file);
                result = BROADCAST_SAVED;
            } catch (IOException | IllegalArgumentException err) {
                err.printStackTrace();
            }
        }
        AudioCacheSaver.finish(this, result, intent);
    }
}
