/*
 * Runs on InfoFetchTask's background thread with one URL argument, the stream's base address. It
 * fetches the "7.html" page under that address, with 10-second connect and read timeouts, and
 * passes the body to StreamInfo.parse. A non-200 response or any IOException gives
 * StreamInfo.none(), and the connection is disconnected on every path.
 */
package com.ralsator.souratalkahfnasseralqatami;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//*****************************************************************************
//
// Reads the status page (7.html) of a live stream and gives a StreamInfo,
// or StreamInfo.none() when the page cannot be read.
//
//*****************************************************************************

public class StreamMetadataTask extends InfoFetchTask<String> {
    public StreamMetadataTask(ExtraFetchCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        // Base addresses with and without a trailing slash both end up with exactly one slash
        // before the page name.
        if (!url.endsWith("/"))
            url = url + "/";

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + "7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return StreamInfo.none();

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                // Cancellation is checked before each read; a cancelled task still parses what it
                // has, which gives none() when fewer than seven fields arrived.
                while (!isCancelled() && (count = in.read(buffer)) != -1)
                    body.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8.
            return StreamInfo.parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return StreamInfo.none();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
