/*
 * Stand-in for ExoPlayer's AdaptiveMediaSourceEventListener
 * (com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener); only its type is used.
 */
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
