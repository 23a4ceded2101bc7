package com.rennono.PigeonSounds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Looks up a live stream's status on its SHOUTcast server: the status page 7.html at the stream
 * URL's host and port. A failed lookup gives ShoutcastStatus.unknown().
 */
final class StreamUrlTask extends MetadataTask<String> {

    /**
     * Hears how the lookup ended. When set, it takes a found status in place of the callback; a
     * failure goes to it and then to the callback.
     */
    interface Listener {
        void onStatus(ShoutcastStatus status);

        /** code -1: no connection; -3: no usable status. */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    Listener listener;
    private String url;
    private int error;

    StreamUrlTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // AsyncTasks run one at a time, so a silent server must not hold the others up
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // the server sends the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ShoutcastStatus status = null;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    Scanner page = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    status = page.hasNext() ? ShoutcastStatus.parse(page.next()) : null;
                }
            }
            if (status != null) {
                return status;
            }
            error = -3;
        } catch (IOException e) {
            error = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ShoutcastStatus.unknown();
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (listener != null) {
            if (error == 0) {
                listener.onStatus(status);
                return;
            }
            listener.onError(url, error);
        }
        super.onPostExecute(status);
    }
}
