/*
 * A callback that receives the item's key and its newly set status.
 */
package com.lanrelio.newappbebvoo;

/**
 * Told each time a state is set on an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
