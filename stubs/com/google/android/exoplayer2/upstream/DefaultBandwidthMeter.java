/*
 * Stand-in for ExoPlayer's DefaultBandwidthMeter
 * (com.google.android.exoplayer2.upstream.DefaultBandwidthMeter); it measures nothing.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener {

    public DefaultBandwidthMeter() {
    }
}
