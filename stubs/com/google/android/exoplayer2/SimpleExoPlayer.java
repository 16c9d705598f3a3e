/*
 * Stand-in for ExoPlayer's SimpleExoPlayer (com.google.android.exoplayer2.SimpleExoPlayer). It plays no
 * sound: prepare opens the media source (over HTTP) on a thread of its own and reads from it, and
 * the listeners hear what a player tells, on the looper of the thread that made the player (the
 * main looper when that thread has none): buffering on prepare; ready (playing, when play-when-ready
 * is set) once bytes arrive, the audio renderer then giving an audio session id; ended when the
 * media ends; an error when it cannot be opened or read; idle on release.
 */
package com.google.android.exoplayer2;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final Renderer[] renderers;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean playWhenReady;
    private volatile int playbackState = STATE_IDLE;
    private int audioStreamType = AudioManager.STREAM_MUSIC;
    private boolean renderersEnabled;
    private boolean released;

    SimpleExoPlayer(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector) {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        renderers = renderersFactory.createRenderers(eventHandler, null);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            if (playbackState != STATE_IDLE) {
                setState(playbackState);
            }
        }
    }

    /** Kept for the audio output a player would open; this one opens none. */
    public void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        setState(STATE_BUFFERING);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load(mediaSource);
            }
        }, "SimpleExoPlayer loader");
        loader.setDaemon(true);
        loader.start();
    }

    /** Returns at once: the loader stops at its next read and closes its own source. */
    @Override
    public void release() {
        synchronized (this) {
            released = true;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                enableRenderers(false);
            }
        });
        setState(STATE_IDLE);
    }

    private void load(MediaSource mediaSource) {
        DataSource dataSource = null;
        try {
            dataSource = mediaSource.openSource();
            if (isReleased()) return;
            byte[] buffer = new byte[8192];
            boolean ready = false;
            int size;
            while (!isReleased() && (size = dataSource.read(buffer, 0, buffer.length)) != -1) {
                if (!ready && size > 0 && !isReleased()) {
                    ready = true;
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            enableRenderers(true);
                        }
                    });
                    setState(STATE_READY);
                }
            }
            if (!isReleased()) setState(STATE_ENDED);
        } catch (final IOException e) {
            if (!isReleased()) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EventListener listener : listeners)
                            listener.onPlayerError(ExoPlaybackException.createForSource(e));
                    }
                });
            }
        } finally {
            close(dataSource);
        }
    }

    private synchronized boolean isReleased() {
        return released;
    }

    private void setState(final int playbackState) {
        this.playbackState = playbackState;
        final boolean playWhenReady = this.playWhenReady;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners)
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        });
    }

    /** Runs on the event handler, so that a renderer is disabled only after it was enabled. */
    private void enableRenderers(boolean enable) {
        if (renderersEnabled == enable || (enable && isReleased())) return;
        renderersEnabled = enable;
        for (Renderer renderer : renderers) {
            if (enable) renderer.enable();
            else renderer.disable();
        }
    }

    private static void close(DataSource dataSource) {
        if (dataSource == null) return;
        try {
            dataSource.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
