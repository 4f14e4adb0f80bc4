/*
 * Parses a server status page into listener counts, bitrate and song title. One shared empty
 * instance stands for any page that cannot be read.
 */
package com.lanrelio.newappbebvoo;

/**
 * A stream server's status, as its SHOUTcast status page (/7.html) gives it: current listeners,
 * status (1 online), peak, max and unique listeners, bitrate and the song playing.
 */
public class StreamInfo {

    /**
     * This instance is shared, with all counts 0 and an empty title, so callers must not modify
     * it.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The marker for "no status": the same object every time. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song playing now, or "". */
    public String getNowPlaying() {
        return songTitle;
    }

    /**
     * Reads a 7.html body, "&lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,song&lt;/body&gt;&lt;/html&gt;"
     * (the song may hold commas); anything else gives empty().
     */
    static StreamInfo parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        // Tags are stripped first, then the split stops at seven parts so that commas inside the
        // song title survive. For example, <body>3,1,10,100,7,128,A, B</body> gives the song A, B.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as on a page without the expected list, yields the shared empty
        // object.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            StreamInfo info = new StreamInfo();
            // Any field that is not a number discards the whole result, not just that field.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
