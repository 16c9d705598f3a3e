/*
 * Stand-in for ExoPlayer's AudioProcessor (com.google.android.exoplayer2.audio.AudioProcessor); only its
 * type is used.
 */
package com.google.android.exoplayer2.audio;

public interface AudioProcessor {
}
