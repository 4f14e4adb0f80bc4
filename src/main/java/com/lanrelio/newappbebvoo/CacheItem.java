/*
 * Holds one cached audio entry's pinned flag, state, file name and progress as plain public fields
 * that callers read and change directly.
 */
package com.lanrelio.newappbebvoo;

/**
 * One entry of an {@link AudioCacheMap}: the item's state, whether its downloaded file is kept
 * (pinned, the map's cached flag), the file's name under the map's directory and the playback
 * progress.
 */
public class CacheItem {

    /** The download and playback states of an item. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public boolean pinned;
    /**
     * A fresh item starts in NONE with an empty file name, the same values empty() hands out.
     */
    public Status state = Status.NONE;
    public String fileName = "";
    public int progress;

    /** A new item that is not cached, has no file and is in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
