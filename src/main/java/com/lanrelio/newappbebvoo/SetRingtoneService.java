/*
 * Handles each request on the IntentService worker thread. It reads the track, folder and sound
 * type from the intent, inserts a media-store row for the matching directory, streams the audio
 * bytes into that row and registers the row as the default sound for the type. Every outcome,
 * whether success or any IOException or RuntimeException, ends in one local broadcast. That
 * broadcast carries the track and type back so the receiver can tell which request finished.
 */
package com.lanrelio.newappbebvoo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: adds it to the media store, copies
 * it there (an asset through the playlist folder, or a file at a URL) and makes it the default
 * sound of the type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.lanrelio.newappbebvoo.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Streams cannot be copied, and a null item or uri is rejected before anything is
            // written to the media store.
            if (item == null || item.uri == null || item.kind.isStream()) {
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            // Maps the type to a public directory; any type other than alarm or notification goes
            // to ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The last path segment of the track's uri becomes the file name, so sounds/bell.mp3
            // gives bell.mp3.
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For a known type, exactly one of the three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri collection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file by its relative path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            else {
                // Before Q, the absolute file path goes into DATA and also selects the content
                // collection for that path.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            }
            // A null uri means the provider refused the row. It is reported as an error, and no
            // audio is copied.
            Uri sound = getContentResolver().insert(collection, values);
            if (sound == null) {
                throw new IOException(getString(R.string.unable_to_open_file, fileName));
            }
            // Assets are opened relative to the folder when one is given, so folder audio and uri
            // bell.mp3 give audio/bell.mp3. Other tracks are read straight from item.uri as a URL.
            String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            // try-with-resources closes both streams even when the copy fails part way.
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The row becomes the default sound only after all of its bytes are written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(BROADCAST_RINGTONE_SET);
        }
        catch (IOException | RuntimeException e) {
            // The message is null for exceptions that carry none.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Category DEFAULT is added so that receivers registered with that category match.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_AUDIO_ITEM, item).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
