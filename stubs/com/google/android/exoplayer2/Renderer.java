/*
 * Stand-in for ExoPlayer's Renderer (com.google.android.exoplayer2.Renderer). The stand-in player only
 * enables a renderer once media bytes arrive and disables it on release.
 */
package com.google.android.exoplayer2;

public interface Renderer {

    void enable();

    void disable();
}
