/*
 * Stand-in for ExoPlayer's TrackGroupArray (com.google.android.exoplayer2.source.TrackGroupArray); only
 * its type is used.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
