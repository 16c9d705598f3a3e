/*
 * Stand-in for ExoPlayer's PlaybackParameters (com.google.android.exoplayer2.PlaybackParameters); only its
 * type is used.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
