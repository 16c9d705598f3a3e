/*
 * Stand-in for ExoPlayer's HlsMediaSource (com.google.android.exoplayer2.source.hls.HlsMediaSource): it
 * opens the playlist URI through the data source factory; no segment is fetched.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class HlsMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        // The handler and listener are ignored.
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public DataSource openSource() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.open(manifestUri);
        return dataSource;
    }
}
