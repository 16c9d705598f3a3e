/*
 * Stand-in for ExoPlayer's AudioCapabilities (com.google.android.exoplayer2.audio.AudioCapabilities): it
 * keeps the device's AudioManager, from which the audio renderer takes its audio session id.
 */
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.media.AudioManager;

public final class AudioCapabilities {

    final AudioManager audioManager;

    private AudioCapabilities(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }
}
