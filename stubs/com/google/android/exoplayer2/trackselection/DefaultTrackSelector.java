/*
 * Stand-in for ExoPlayer's DefaultTrackSelector
 * (com.google.android.exoplayer2.trackselection.DefaultTrackSelector); it selects nothing.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {

    public DefaultTrackSelector() {
    }
}
