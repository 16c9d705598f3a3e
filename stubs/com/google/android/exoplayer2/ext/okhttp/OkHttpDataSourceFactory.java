/*
 * Stand-in for ExoPlayer's OkHttp extension's OkHttpDataSourceFactory
 * (com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory): a GET through the given OkHttp
 * Call.Factory.
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {

    private final Call.Factory callFactory;
    private final String userAgent;

    /**
     * The transfer listener is ignored, so no transfer is reported.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            private Call call;
            private InputStream input;

            @Override
            public long open(Uri uri) throws IOException {
                call = callFactory.newCall(new Request.Builder().url(uri.toString())
                        .header("User-Agent", userAgent).build());
                Response response = call.execute();
                if (!response.isSuccessful()) {
                    response.close();
                    // A plain IOException here, where ExoPlayer's source throws its
                    // InvalidResponseCodeException.
                    throw new IOException("Response code: " + response.code());
                }
                input = response.body().byteStream();
                return response.body().contentLength();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return input.read(buffer, offset, readLength);
            }

            /** Cancels the call, which also ends a read blocked on it in another thread. */
            @Override
            public void close() {
                if (call != null) call.cancel();
            }
        };
    }
}
