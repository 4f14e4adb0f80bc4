/*
 * Holds one mutable CacheItem per key in a concurrent map. Setters go through edit, which creates
 * a missing entry, while getters never add one. setStatus also notifies statusListener, and
 * setFilename deletes the file left under the old name and reports this to callback. readFrom and
 * writeTo define the binary file that AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read
 * and write.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by each item's URI: its state, whether it is cached, its file
 * name under {@link #getDirectory()} and its playback progress. Setting a state tells the
 * statusListener.
 */
public class AudioCacheMap {

    /** Told whether a file the map gave up was deleted. */
    public interface Callback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A shared map with no listener, for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Each listener is read once into a local before the call, so a concurrent change to null
     * between the check and the call cannot fail.
     */
    public volatile StatusListener statusListener;
    public volatile Callback callback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Callback callback) {
        this.callback = callback;
    }

    /** The entry for key, or an empty item when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public CacheItem.Status getItemState(String key) {
        return getItem(key).state;
    }

    /** The full path of key's file, or "" when it has none. */
    public String getPath(String key) {
        String name = getItem(key).fileName;
        // Example: the file name "a.mp3" gives getDirectory() + "/a.mp3"; a missing or empty name
        // gives "".
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public void setStatus(String key, CacheItem.Status status) {
        edit(key).state = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setCached(String key, boolean cached) {
        edit(key).pinned = cached;
    }

    public void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    /**
     * Sets the name of key's file. A file it had under another name is deleted, and the callback
     * told.
     */
    public void setFilename(String key, String filename) {
        // The old path is taken before the change so it can be compared with the new one. Going
        // from "a.mp3" to "b.mp3" deletes a.mp3 and reports it. Setting the same name again
        // deletes nothing, and so does a first name, where the old path is "".
        String oldPath = getPath(key);
        edit(key).fileName = filename;
        File oldFile = new File(oldPath);
        if (oldPath.length() > 0 && !oldPath.equals(getPath(key)) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            Callback listener = callback;
            if (listener != null) {
                listener.onDeleteResult(key, oldPath, deleted);
            }
        }
    }

    /** Adds the entries of other, which replace this map's entries for the same keys. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            // Each item is copied, so later edits on either map don't change the other; keys that
            // only this map has are kept.
            CacheItem item = new CacheItem();
            item.pinned = from.pinned;
            item.state = from.state;
            item.fileName = from.fileName;
            item.progress = from.progress;
            items.put(entry.getKey(), item);
        }
    }

    /** The folder of the downloaded files, in the app's external files when there are any. */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        // getExternalFilesDir returns null when shared storage isn't available, so the folder
        // falls back to internal storage; AndromoApplication.onCreate must already have run.
        File directory = context.getExternalFilesDir("audio_cache");
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio_cache");
        }
        return directory.getAbsolutePath();
    }

    /** A file name for key's download: the URL's own name, made unique by the key's hash. */
    public String generateFilename(String key) {
        // Example: a key ending in "/song.mp3" gives its hash in hex, then "_" and "song.mp3", so
        // two URLs ending in the same name get different files unless their hashes collide.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /** Reads the entries written by {@link #writeTo(File)}. */
    void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // Entries are added or overwritten, and keys not in the file stay. A truncated file
            // throws EOFException and an unknown state name throws IllegalArgumentException; in
            // both cases the entries read so far remain in the map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = edit(in.readUTF());
                item.state = CacheItem.Status.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    /** Writes the count, then per entry its key, state, cached flag, file name and progress. */
    void writeTo(File file) throws IOException {
        // The entries are copied first so the count written matches the records that follow, even
        // if the map changes meanwhile; FileOutputStream replaces the file's old contents.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /** The entry for key, added when there is none. */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
