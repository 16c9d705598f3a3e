/*
 * Stand-in for ExoPlayer's DefaultRenderersFactory
 * (com.google.android.exoplayer2.DefaultRenderersFactory): one MediaCodecAudioRenderer, through the
 * overridable buildAudioRenderers.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

public class DefaultRenderersFactory {

    private final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    /** The player's renderers: here only the audio ones. */
    public Renderer[] createRenderers(Handler eventHandler, AudioRendererEventListener audioRendererEventListener) {
        // Only audio renderers are built here; ExoPlayer's factory also builds video, text and
        // metadata renderers.
        ArrayList<Renderer> renderers = new ArrayList<>();
        // no DRM, no audio processors, extension renderers off (0)
        buildAudioRenderers(context, null, new AudioProcessor[0], eventHandler, audioRendererEventListener, 0, renderers);
        return renderers.toArray(new Renderer[0]);
    }

    protected void buildAudioRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                       AudioProcessor[] audioProcessors, Handler eventHandler,
                                       AudioRendererEventListener eventListener, int extensionRendererMode,
                                       ArrayList<Renderer> out) {
        // One MediaCodec renderer is always added; the extension renderer mode is not read.
        out.add(new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, drmSessionManager, true, eventHandler,
                eventListener, AudioCapabilities.getCapabilities(context), audioProcessors));
    }
}
