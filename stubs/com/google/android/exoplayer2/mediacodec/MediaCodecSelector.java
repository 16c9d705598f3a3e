/*
 * Stand-in for ExoPlayer's MediaCodecSelector (com.google.android.exoplayer2.mediacodec.MediaCodecSelector):
 * only DEFAULT is used.
 */
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
