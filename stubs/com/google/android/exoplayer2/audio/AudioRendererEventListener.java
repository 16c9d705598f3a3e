/*
 * Stand-in for ExoPlayer's AudioRendererEventListener
 * (com.google.android.exoplayer2.audio.AudioRendererEventListener); only its type is used.
 */
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
