/*
 * Stand-in for ExoPlayer's DataSource (com.google.android.exoplayer2.upstream.DataSource) and its Factory:
 * open a URI, read its bytes, close.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** @return the length of the data, or -1 when it is not known. */
    long open(Uri uri) throws IOException;

    /** @return the number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
