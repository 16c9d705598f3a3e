/*
 * Stand-in for ExoPlayer's DefaultExtractorsFactory
 * (com.google.android.exoplayer2.extractor.DefaultExtractorsFactory); only its type is used.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
