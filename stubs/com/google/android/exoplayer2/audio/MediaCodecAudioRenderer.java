/*
 * Stand-in for ExoPlayer's MediaCodecAudioRenderer
 * (com.google.android.exoplayer2.audio.MediaCodecAudioRenderer). It renders nothing: enabled, it
 * takes a new audio session id from the AudioManager and tells onAudioSessionId; disabled, it tells
 * onDisabled.
 */
package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer implements Renderer {

    private final AudioCapabilities audioCapabilities;

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector,
                                   DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                   AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities,
                                   AudioProcessor... audioProcessors) {
        // Only the capabilities are kept; the codec selector, DRM manager, handler, listener and
        // processors go unused.
        this.audioCapabilities = audioCapabilities;
    }

    protected void onAudioSessionId(int audioSessionId) {
    }

    protected void onDisabled() {
    }

    @Override
    public final void enable() {
        // Enabling opens no codec.
        onAudioSessionId(audioCapabilities.audioManager.generateAudioSessionId());
    }

    @Override
    public final void disable() {
        onDisabled();
    }
}
