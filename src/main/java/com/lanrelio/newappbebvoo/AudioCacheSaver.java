/*
 * Persists one registered cache map on an IntentService worker thread while an ongoing
 * notification shows, then answers with a local broadcast; finish and createNotification are
 * shared with AudioCacheUpdater.
 */
package com.lanrelio.newappbebvoo;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with {@link AudioCacheService#putCache} under EXTRA_FILENAME to that
 * file in the app's private files, in the foreground, and reports SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.lanrelio.newappbebvoo.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.lanrelio.newappbebvoo.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Enters the foreground before any file work so the write runs with the notification
        // shown; finish leaves the foreground again on every path.
        startForeground(R.id.audio_cache_notification, createNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // With no map registered under the name, nothing is written and ERROR is reported.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                // The file is named after the registry key, in the app's private files directory.
                map.writeTo(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException | IllegalArgumentException err) {
                err.printStackTrace();
            }
        }
        AudioCacheSaver.finish(this, result, intent);
    }

    /** Leaves the foreground and reports the result with the request's extras. */
    static void finish(Service service, String result, Intent request) {
        // Passing true removes the notification as well.
        service.stopForeground(true);
        // A receiver's filter must list CATEGORY_DEFAULT to match, and the copied extras identify
        // the request.
        Intent resultIntent = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(resultIntent);
    }

    /** The notification a cache service shows while it writes, on AudioCacheService's channel. */
    static Notification createNotification(Context context) {
        // Ongoing, so the user can't swipe it away, and shown without a timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
