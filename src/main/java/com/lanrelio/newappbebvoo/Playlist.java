/*
 * Holds an audio screen's track list together with its cursor, play order and repeat mode, and the
 * two helpers that produce and persist it. PlaylistExpander turns four parallel string arrays into
 * AudioItems, and build() wraps them in a Playlist. PlaylistLoader.save writes a Playlist as one
 * JSON object; load reads such a file into data and timestamp, which the Playlist(loader, context)
 * constructor then unpacks. advance and previous walk a list of indexes from playOrder(). That
 * list is either the natural order or a shuffled permutation, cached in shuffled until the track
 * count changes.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat mode. A
 * PlaylistExpander builds one from the screen's track arrays; a PlaylistLoader saves it to a file
 * with its timestamp and loads it back.
 */
public class Playlist {

    public enum Order {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Repeat {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** What moves the playlist on: the user, or the end of the track. */
    public enum Trigger {
        MANUAL,
        COMPLETION
    }

    /** Where the tracks come from: the screen's own track arrays. */
    public enum SourceType {
        AUTOMATIC
    }

    /** A screen saves its playlist to the file named by its class and this suffix. */
    private static final String FILE_SUFFIX = "_playlist.json";

    public String id;
    public String name;
    public String title;
    public String folder;
    public String tag;
    public String ownerName;
    public List<AudioItem> items;
    /**
     * These are set only by PlaylistExpander.build; a playlist read from a file has them null,
     * because the file keeps only the items.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public Order playOrder = Order.SEQUENTIAL;
    public Repeat repeat = Repeat.OFF;
    /**
     * This is copied from the loader when a file is read; it is null for a playlist made by the
     * expander.
     */
    public PlaylistLoader.LoaderState loadState;
    /**
     * Starts as Stopped; nothing in this class changes it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /** When the tracks were built from the screen's arrays; saved and loaded as the timestamp. */
    long createdTime;
    /**
     * Starts at -1, meaning no track. Only setCurrentIndex, advance and previous change it, and
     * each sets an index inside the list as it is at that moment.
     */
    private int currentIndex = -1;
    /** The shuffled play order: a permutation of the indexes, made when shuffle first needs it. */
    private List<Integer> shuffled;

    /**
     * PlaylistExpander.build uses this constructor and fills the fields directly.
     */
    Playlist() {
    }

    /** The playlist the loader has read. */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        // Requires a loader whose load() completed, so that data holds the parsed object.
        JSONObject data = loader.data;
        try {
            // Optional strings fall back to null when absent. sourceType, playOrder, repeat, items
            // and each item's kind are required, and a missing key throws JSONException.
            id = data.optString("id", null);
            name = data.optString("name", null);
            title = data.optString("title", null);
            folder = data.optString("folder", null);
            ownerName = data.optString("ownerName", null);
            // valueOf throws IllegalArgumentException on an unknown name, and the catch below
            // turns that into an IOException just like a JSON error.
            sourceType = SourceType.valueOf(data.getString("sourceType"));
            playOrder = Order.valueOf(data.getString("playOrder"));
            repeat = Repeat.valueOf(data.getString("repeat"));
            // The timestamp that save wrote comes back as createdTime, so a playlist that is saved
            // and reloaded keeps the time its tracks were built.
            createdTime = loader.timestamp;
            loadState = loader.state;
            JSONArray array = data.getJSONArray("items");
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Items are rebuilt through the AudioItem constructor, not its Builder, and the
                // optional tag fields are then set one by one.
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Kind.valueOf(entry.getString("kind")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            // When the key is absent, the default is 0 for a non-empty list. A stored index
            // outside the list is ignored and leaves -1: for example, three items and a saved
            // currentIndex of 5 leave no current track.
            setCurrentIndex(data.optInt("currentIndex", size() > 0 ? 0 : -1));
        }
        catch (JSONException | IllegalArgumentException e) {
            // Callers see one exception type for both an unreadable file and a malformed one.
            throw new IOException("Bad playlist file", e);
        }
    }

    /** True when the screen (the context) has saved its playlist to its file. */
    public static boolean hasSavedPlaylist(Context context) {
        // The file name is the context's simple class name plus the suffix. For example, a screen
        // class named RadioScreen checks RadioScreen_playlist.json among its private files.
        return context.getFileStreamPath(context.getClass().getSimpleName() + FILE_SUFFIX).exists();
    }

    /**
     * Comparisons read the fields as they stand and keep nothing between calls, so there is
     * nothing to prepare.
     */
    public static void prepareComparison() {
    }

    /**
     * A playlist whose items are null counts as empty, so every index check treats it as having no
     * tracks.
     */
    public int size() {
        return items == null ? 0 : items.size();
    }

    /** True when the other playlist is this screen's list: the same id and owner. */
    public boolean matches(Playlist other) {
        // Both fields compare null-safely, so two playlists that each have a null id and a null
        // owner match.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerName, other.ownerName);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Returns null for any index outside 0..size()-1 instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The current track's index, -1 when the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track current; an index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // An invalid index never counts as current, even -1 while currentIndex is -1, because of
        // the validity check.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Moves to the next track in the play order. At the end of a track, repeat ONE_TRACK stays on
     * it; past the last track only ALL_TRACKS starts over. Returns false when there is no next
     * track, leaving the current one.
     */
    public boolean advance(Trigger trigger) {
        // An empty list never moves, and currentIndex stays as it is.
        if (size() == 0) {
            return false;
        }
        // Only an automatic end of track honours ONE_TRACK; a manual skip still moves on.
        if (trigger == Trigger.COMPLETION && repeat == Repeat.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // When currentIndex is -1 or absent from the order, indexOf gives -1, so position + 1 is 0
        // and the first track in play order becomes current.
        int position = order.indexOf(currentIndex);
        // For example, sequential order over 3 tracks with current 1 gives position 1, so current
        // becomes 2. From 2 this test fails, and only ALL_TRACKS wraps back to order.get(0), which
        // is 0.
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (repeat == Repeat.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in the play order; before the first only ALL_TRACKS goes round
     * to the last. Returns false when there is no previous track, leaving the current one.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // With current -1, indexOf returns -1, so the position > 0 test fails and only ALL_TRACKS
        // moves, to the last track in play order.
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        if (repeat == Repeat.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /** The indexes in play order: as listed, or shuffled once (from the current track) while the order is SHUFFLE. */
    private List<Integer> playOrder() {
        // A fresh identity list 0..size()-1 is built on every call. It is what sequential play
        // returns, and it is also the raw material for a new shuffle.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        if (playOrder != Order.SHUFFLE) {
            // Leaving shuffle drops the cached permutation, so switching back later makes a new
            // one.
            shuffled = null;
            return order;
        }
        // The permutation is kept across calls while its length still matches the list, and a
        // change in track count forces a reshuffle. A different list of the same length reuses the
        // old permutation.
        if (shuffled == null || shuffled.size() != order.size()) {
            // The current track leads, so every other track follows it once.
            Collections.shuffle(order);
            if (isValidIndex(currentIndex)) {
                // remove(Integer) removes the value; the int overload would remove the element at
                // that position instead.
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
            shuffled = order;
        }
        return shuffled;
    }

    /** Reads and writes a playlist file: the playlist as JSON, with its timestamp. */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            LOADING,
            SAVING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so that a write of CANCELLED from another thread is seen by the read loop in
         * load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The loaded or saved playlist's timestamp, in milliseconds. */
        public long timestamp;
        /**
         * The parsed file, set only when load completes; the Playlist(loader, context) constructor
         * reads it.
         */
        JSONObject data;
        /**
         * Only the saving constructor sets this, so save needs a loader made with a playlist.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the file from the app's private files; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // The state moves to LOADING, then to COMPLETED or FAILED. A cancelled load leaves
            // CANCELLED and does not change data.
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // The read happens before the cancel check, so after a cancel the chunk just read,
                // up to 8192 bytes, is dropped and reading stops.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load returns without parsing, so data and timestamp keep whatever they
            // held before.
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp key fails the same way as malformed JSON.
                timestamp = data.getLong("timestamp");
                state = LoaderState.COMPLETED;
            }
            catch (JSONException e) {
                // FAILED is set before the throw. An IOException from opening or reading the file
                // leaves the state at LOADING.
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** Writes the playlist, stamped with the time its tracks were built. */
        public void save(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The loader's timestamp is the playlist's build time, not the moment of writing,
                // so reloads preserve it.
                timestamp = playlist.createdTime;
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerName", playlist.ownerName);
                json.put("sourceType", playlist.sourceType.name());
                json.put("playOrder", playlist.playOrder.name());
                json.put("repeat", playlist.repeat.name());
                // currentIndex is written as it stands, including -1; on load, an invalid value is
                // ignored.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    // JSONObject.put with a null value drops the key, so absent item fields are
                    // simply missing from the file and load falls back to null through optString.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("kind", item.kind.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", array);
                // The caller owns the stream: save writes UTF-8 bytes and neither flushes nor
                // closes it.
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's tracks from the screen's four track arrays: file, title, description and
     * kind, one track per index.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            IDLE,
            PENDING,
            EXPANDING,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so that cancel() from another thread is seen inside the expand loop.
         */
        public volatile ExpanderState state = ExpanderState.IDLE;
        public String id;
        public String name;
        public String ownerName;
        public List<AudioItem> items;
        public long createdTime;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public Order order = Order.SEQUENTIAL;
        public Repeat repeat = Repeat.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /** An expander for the screen's playlist, named after the screen. */
        public PlaylistExpander(Context context) {
            // The screen's simple class name becomes the playlist name; id and ownerName stay null
            // until they are set.
            this.name = context.getClass().getSimpleName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Builds the items from the given arrays, or from the expander's own where one is null. A
         * missing array or a length mismatch leaves items null; a kind that is not an
         * AudioItem.Kind name throws IllegalArgumentException.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled, the expander stays cancelled: expand does nothing and the state
            // remains CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.EXPANDING;
            // A null argument keeps the array stored earlier, so a later call can replace only
            // some of the arrays.
            this.files = files != null ? files : this.files;
            this.titles = titles != null ? titles : this.titles;
            this.descriptions = descriptions != null ? descriptions : this.descriptions;
            this.trackTypes = trackTypes != null ? trackTypes : this.trackTypes;
            // items is cleared first, so a failed check leaves null instead of the previous
            // result.
            items = null;
            // For example, 3 files, 3 titles and 2 descriptions fail the length check; items stays
            // null, yet the state still becomes DONE.
            if (this.files != null && this.titles != null && this.descriptions != null && this.trackTypes != null
                    && this.files.length == this.titles.length && this.files.length == this.descriptions.length
                    && this.files.length == this.trackTypes.length) {
                items = new ArrayList<>(this.files.length);
                for (int i = 0; i < this.files.length; i++) {
                    // A cancel in the middle of the loop returns with items partly filled and
                    // createdTime not updated.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.path = this.files[i];
                    builder.name = this.titles[i];
                    builder.description = this.descriptions[i];
                    // Each track type must be the exact name of a Kind constant. Otherwise the
                    // exception leaves expand with the state still at EXPANDING.
                    builder.kind = AudioItem.Kind.valueOf(this.trackTypes[i]);
                    items.add(builder.build());
                }
            }
            // The build time stamped here is what save later writes as the timestamp.
            createdTime = System.currentTimeMillis();
            state = ExpanderState.DONE;
            return this;
        }

        /** The playlist of the expander's items, the first one current. */
        public Playlist build() {
            // build can run before expand; items are then null and the playlist is empty.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerName = ownerName;
            playlist.items = items;
            playlist.sourceType = sourceType;
            playlist.playOrder = order;
            playlist.repeat = repeat;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.createdTime = createdTime;
            // With no items, setCurrentIndex(0) is ignored and the index stays -1.
            playlist.setCurrentIndex(0);
            return playlist;
        }
    }
}
