/*
 * Stand-in for ExoPlayer's ExoPlaybackException (com.google.android.exoplayer2.ExoPlaybackException): here
 * always a source error, the media could not be opened or read.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
