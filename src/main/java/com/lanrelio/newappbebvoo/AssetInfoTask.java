/*
 * Reads tags from one asset's file descriptor with MediaMetadataRetriever in doInBackground;
 * onPostExecute then hands the tags, or null when the retriever rejects the source, to deliver
 * together with the listener given at construction.
 */
package com.lanrelio.newappbebvoo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags through its file descriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
                fds[0].close();
            }
            catch (IOException e) {
                // The tags are read; a failed close loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
