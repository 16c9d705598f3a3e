/*
 * Stand-in for ExoPlayer's FrameworkMediaCrypto (com.google.android.exoplayer2.drm.FrameworkMediaCrypto);
 * only its type is used.
 */
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
}
