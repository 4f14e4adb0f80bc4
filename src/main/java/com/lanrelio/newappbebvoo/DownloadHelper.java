/*
 * Fetches a URL over HTTP and stores the body in a file. openConnection follows redirects itself
 * and returns a connection whose status is already below 300. isContentTypeUnacceptable can then
 * screen the response by media type. downloadToFile reads the body, reports progress at chunk
 * boundaries to the listener, and always closes and disconnects the connection. It deletes the
 * file unless the whole body was written.
 */
package com.lanrelio.newappbebvoo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads: opening the request, checking the response's content type and saving the body
 * to a file with progress reports.
 */
public final class DownloadHelper {

    /** Told of a download's size and progress. */
    public interface ProgressListener {
        /** The number of bytes between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long value);

        /** Returns true when the download should stop. */
        boolean onProgress(long bytesCompleted);
    }

    /**
     * Caps how many Location hops openConnection follows: five redirects are followed, and a sixth
     * redirect status throws instead.
     */
    private static final int MAX_REDIRECTS = 5;

    private DownloadHelper() {
    }

    /**
     * Sends a GET for spec and returns the connection with its response ready, redirects followed.
     * An HTTP error status is an IOException with the status in its message.
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(spec);
        // Each pass makes a fresh request to url; a redirect replaces url and loops, and anything
        // else returns or throws.
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + spec);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode sends the request and reads the status, so the headers set above
            // must come first.
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Any status below 300 returns the connection still open, for the caller to read and
            // later disconnect.
            if (status < 300) {
                return connection;
            }
            connection.disconnect();
            // HttpURLConnection follows redirects within one protocol only; http to https is
            // followed here.
            if (status < 400 && location != null && redirects < MAX_REDIRECTS) {
                // Location may be relative, such as ../b, and is resolved against the URL just
                // requested.
                url = new URL(url, location);
            } else {
                // This branch takes every 4xx and 5xx status, and also a 3xx with no Location or
                // one past the redirect limit.
                String reason = connection.getResponseMessage();
                throw new IOException("HTTP " + status + (reason != null ? " " + reason : "") + ": " + spec);
            }
        }
    }

    /** Whether the response's media type, parameters aside, is one of unacceptableTypes. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String type = connection.getContentType();
        // A response without a Content-Type header counts as acceptable.
        if (type == null) {
            return false;
        }
        // For example, "text/html; charset=UTF-8" becomes "text/html" before the case-insensitive
        // comparison.
        int parameters = type.indexOf(';');
        type = (parameters >= 0 ? type.substring(0, parameters) : type).trim();
        for (String unacceptable : unacceptableTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. The listener gets the content length as the total, a
     * report each chunk and one at the end; when it asks to stop, the download ends. A stopped or
     * failed download leaves no file, which a later request would take for a finished one.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the length is unknown, and that -1 is passed on as the
        // total.
        listener.setTotalBytes(connection.getContentLength());
        long chunkSize = listener.getChunkSize();
        boolean finished = false;
        InputStream in = connection.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            // Reads are cut short so that done lands exactly on each multiple of chunkSize. With
            // 10000-byte chunks, the first read asks for 8192 bytes and the next for at most 1808,
            // so a report fires at 10000.
            long nextReport = chunkSize;
            int count;
            while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - done))) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // The equality test works because the limited read length can never step past
                // nextReport.
                if (done == nextReport) {
                    nextReport += chunkSize;
                    if (listener.onProgress(done)) {
                        // Returning here leaves finished false, so the finally block deletes the
                        // partial file.
                        return;
                    }
                }
            }
            finished = true;
            // The last report carries the full byte count even when it is not a chunk multiple.
            // Its answer is not checked, since nothing remains to stop.
            listener.onProgress(done);
        } finally {
            // out is null when the output file could not be opened; the input stream and the
            // connection are closed in either case.
            if (out != null) {
                out.close();
            }
            in.close();
            connection.disconnect();
            // Reached after a stop request or any exception, so only a completely written body
            // survives.
            if (!finished) {
                file.delete();
            }
        }
    }
}
