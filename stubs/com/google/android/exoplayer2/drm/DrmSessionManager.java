/*
 * Stand-in for ExoPlayer's DrmSessionManager (com.google.android.exoplayer2.drm.DrmSessionManager); only
 * its type is used.
 */
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
