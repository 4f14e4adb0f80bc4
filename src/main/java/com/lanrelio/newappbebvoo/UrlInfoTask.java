/*
 * Reads the tags of a remote track off the main thread. doInBackground opens the first URL with
 * MediaMetadataRetriever and reads its tags. onPostExecute then hands the array, or null when
 * reading failed, to the listener.
 */
package com.lanrelio.newappbebvoo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlInfoTask extends InfoTask<String, String[]> {

    private final Listener listener;

    public UrlInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is used; a source that cannot be opened or read throws a
            // RuntimeException, which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // The tags are read; a failed release loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
