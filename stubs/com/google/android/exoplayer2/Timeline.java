/*
 * Stand-in for ExoPlayer's Timeline (com.google.android.exoplayer2.Timeline); only its type is used.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
