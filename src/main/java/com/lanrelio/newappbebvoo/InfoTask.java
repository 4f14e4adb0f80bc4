/*
 * Serves as the base for background track-info lookups. Subclasses supply the parameter and result
 * types, readTags pulls the four tags from a prepared MediaMetadataRetriever, and deliver passes
 * them to a Listener.
 */
package com.lanrelio.newappbebvoo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of a track's information for the track info dialog.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a track's tags; any of them may be null. */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /** Title, artist, album and year from a retriever whose data source is set. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order title, artist, album, year is the one deliver reads back by index.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Hands the tags to the listener, all null when none could be read. */
    static void deliver(Listener listener, String[] tags) {
        // A null array, standing for a failed read, becomes four nulls, so the listener is always
        // called.
        String[] values = tags != null ? tags : new String[4];
        listener.onTrackInfo(values[0], values[1], values[2], values[3]);
    }
}
