/*
 * Declares what clients call on the audio cache, always by an item's string key: reading an item,
 * its cached flag and its path; setting its state, pinned flag and progress; and queueing,
 * starting or deleting downloads.
 */
package com.lanrelio.newappbebvoo;

import android.app.PendingIntent;

/**
 * The audio cache as its clients use it: items keyed by their URI, their downloads and deletes.
 */
public interface AudioCacheManager {

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    void setItemState(String key, CacheItem.Status status);

    void setItemPinned(String key, boolean pinned);

    void setItemProgress(String key, int progress);

    boolean enqueueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean delete(String key);
}
