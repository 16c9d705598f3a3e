/*
 * Stand-in for ExoPlayer's HttpDataSource (com.google.android.exoplayer2.upstream.HttpDataSource) and its
 * Factory. open fails with an IOException when the server answers other than 2xx.
 */
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
