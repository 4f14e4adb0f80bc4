/*
 * doInBackground fetches the status page for the host and port of the given stream address and
 * parses it with StreamInfo.parse. onPostExecute passes that result to the listener.
 */
package com.lanrelio.newappbebvoo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's status from its server's status page, /7.html on the stream's host and port.
 * Any failure gives StreamInfo.empty().
 */
public class StreamInfoTask extends InfoTask<String, StreamInfo> {

    public interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        try {
            // Only the first argument is used. The stream's path is dropped, and /7.html is
            // requested on the same protocol, host and port: a stream at /live on port 8000 gives
            // /7.html on port 8000.
            URL stream = new URL(uris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The server gives the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each wait at most 10 seconds, so an unresponsive server ends
            // in empty() instead of hanging.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                return StreamInfo.parse(page.toString("UTF-8"));
            }
            finally {
                // Runs after parsing and after any failure, releasing the connection.
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException also covers a call with no argument and an address whose scheme
            // does not give an HttpURLConnection.
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
