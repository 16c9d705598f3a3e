/*
 * Stand-in for ExoPlayer's DefaultHttpDataSourceFactory
 * (com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory): a GET through
 * HttpURLConnection.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        // The transfer listener is ignored.
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            private HttpURLConnection connection;
            private InputStream input;

            @Override
            public long open(Uri uri) throws IOException {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                if (responseCode / 100 != 2) {
                    close();
                    // A plain IOException here, where ExoPlayer's source throws its
                    // InvalidResponseCodeException.
                    throw new IOException("Response code: " + responseCode);
                }
                input = connection.getInputStream();
                return connection.getContentLength();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return input.read(buffer, offset, readLength);
            }

            @Override
            public void close() {
                if (connection != null) connection.disconnect();
            }
        };
    }
}
