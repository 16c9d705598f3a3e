/*
 * Stand-in for ExoPlayer's MediaSource (com.google.android.exoplayer2.source.MediaSource). The stand-in
 * player asks it only to open its media.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface MediaSource {

    /** The media's data source, opened. */
    DataSource openSource() throws IOException;
}
