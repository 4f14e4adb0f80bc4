/*
 * Describes a playlist track as public fields and carries it between components as a Parcelable;
 * isSameTrack compares by address alone, while equals compares every field.
 */
package com.lanrelio.newappbebvoo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file at a URL, or an app asset, with its title and
 * the tags read from it.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Kind {
        /** A live stream, such as an internet radio station. */
        STREAM,
        /** A file at a URL. */
        URL,
        /** A file in the app's assets, below the playlist's folder. */
        ASSET;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared and mutable through its public fields, so a change to it shows in every emptyItem()
     * result.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Kind.STREAM);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Kind kind;

    /**
     * artist, album and year start null and are set after construction, as createFromParcel does.
     */
    AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    /** The item that stands for no track. */
    public static AudioItem emptyItem() {
        return EMPTY;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /** Only a file at a URL can be downloaded to the cache; streams never end, assets are local. */
    public boolean isCacheable() {
        return kind == Kind.URL;
    }

    /** True when the item is named by a web address that others can open, so a share names it. */
    public boolean isNamed() {
        return kind != Kind.ASSET && uri != null && uri.length() > 0;
    }

    /** The uri trimmed and without a trailing slash, for comparing two addresses. */
    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** True when both items play the same address (ignoring case); false when either is null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && kind == other.kind
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Uses only uri, which stays consistent with equals because equal items have equal uris;
        // two items that isSameTrack matches may still hash differently.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel; kind is written by name and
        // must not be null.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(kind.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the uri, title,
            // description and kind order of writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Kind.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Builds an item from a playlist entry: its path (uri), name (title), description and kind. */
    public static class Builder {
        public String path;
        public String name;
        public String description;
        /**
         * An entry with no kind set becomes a stream.
         */
        public Kind kind = Kind.STREAM;

        public AudioItem build() {
            return new AudioItem(path, name, description, kind);
        }
    }
}
