/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and answers
 * with a local broadcast whose action is the result.
 */
package com.lanrelio.newappbebvoo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's private files into a map, registers
 * it with {@link AudioCacheService#putCache} and reports LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.lanrelio.newappbebvoo.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.lanrelio.newappbebvoo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.lanrelio.newappbebvoo.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default, so a missing or empty filename reports ERROR; a named file that
        // doesn't exist reports FILE_NOT_FOUND.
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            result = BROADCAST_FILE_NOT_FOUND;
            if (file.exists()) {
                try {
                    // The map is registered only after readFrom finishes, so a map that fails
                    // halfway is dropped; a truncated file or an unknown state name reports ERROR.
                    AudioCacheMap map = new AudioCacheMap(null);
                    map.readFrom(file);
                    AudioCacheService.putCache(filename, map);
                    result = BROADCAST_LOADED;
                } catch (IOException | IllegalArgumentException err) {
                    err.printStackTrace();
                    result = BROADCAST_ERROR;
                }
            }
        }
        // The copied request extras let a receiver tell which file the answer is for; a receiver's
        // filter must list CATEGORY_DEFAULT, since every category on the intent has to match.
        Intent resultIntent = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
