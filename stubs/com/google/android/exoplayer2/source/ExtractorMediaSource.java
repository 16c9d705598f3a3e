/*
 * Stand-in for ExoPlayer's ExtractorMediaSource (com.google.android.exoplayer2.source.ExtractorMediaSource):
 * it opens the media URI through the data source factory; nothing is extracted.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The extractors factory, handler and listener are ignored.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public DataSource openSource() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.open(uri);
        return dataSource;
    }
}
