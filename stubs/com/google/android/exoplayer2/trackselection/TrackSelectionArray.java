/*
 * Stand-in for ExoPlayer's TrackSelectionArray
 * (com.google.android.exoplayer2.trackselection.TrackSelectionArray); only its type is used.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
