/*
 * Plays a radio stream by copying the packets an AudioDecoder reads into an AudioTrack. The
 * playerState flags are shared between the caller's thread and the decoding thread, and pause ends
 * the loop by clearing playing. Until bufferSize bytes have arrived, packets gather in the queue;
 * the first full queue is written to the track in one call, and every packet after it is written
 * straight through. A negative size from readPacket while playing is reported as a network error.
 */
package com.brideria.radiostreams.core.radio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.brideria.radiostreams.core.decoder.AudioDecoder;
import com.brideria.radiostreams.core.decoder.AudioDecoder.StreamInfo;

import java.io.ByteArrayOutputStream;
import java.net.URI;

/**
 * A radio stream. A subclass connects the decoder to the stream, sizes the buffer from the stream
 * info and calls {@link #setupQueue()}, {@link #play()} and {@link #startDecoding()}. The decoding
 * thread then queues the first bufferSize bytes before the output starts (buffering, then playing).
 * State changes and metadata go to the {@link RadioChangeListener}, from whichever thread they
 * happen on.
 */
public abstract class Radio {

    public enum RadioState {
        RADIO_STATE_STOPPED,
        RADIO_STATE_CONNECTING,
        RADIO_STATE_BUFFERING,
        RADIO_STATE_PLAYING,
        RADIO_STATE_ERROR,
    }

    public enum RadioError {
        RADIO_ERROR_FILE_STREAM_OPEN,
        RADIO_ERROR_PLAYLIST_PARSING,
        RADIO_ERROR_NETWORK_ERROR,
    }

    public interface RadioChangeListener {
        void radioStateChanged(RadioState state);

        void radioMetadataChanged(IcyMetadata metadata);
    }

    /**
     * The flags are read by the decoding thread and set by other threads, so they are volatile and
     * each loop pass sees the latest value; totalBytes is only added to on the decoding thread.
     */
    protected static class PlayerState {
        public volatile boolean paused;
        public volatile boolean playing;
        public volatile boolean started;
        public long totalBytes;
        public int bufferSize;
        public final StreamInfo streamInfo = new StreamInfo();
    }

    protected final AudioDecoder decoder = new AudioDecoder();
    protected URI uri;
    /**
     * Stays -1 until a subclass connects; MMSRadio treats a negative ID from connectStream as a
     * failed open.
     */
    protected int audioStreamID = -1;
    protected RadioError radioError;
    protected PlayerState playerState = new PlayerState();
    protected boolean connected;
    protected boolean decodeError;
    protected boolean connectionError;
    protected boolean waitingForReconnection;
    protected boolean shutdown_;
    protected int bufferFailures;

    private RadioChangeListener radioChangeListener;
    private ByteArrayOutputStream queue;
    private AudioTrack audioTrack;

    /**
     * A fresh PlayerState clears the flags, bufferSize and stream info of a previous stream; a
     * decoding thread already running keeps the PlayerState it captured.
     */
    protected void initWithURI(URI uri) {
        this.uri = uri;
        this.playerState = new PlayerState();
        this.connected = false;
        this.radioError = null;
    }

    public void setRadioChangeListener(RadioChangeListener listener) {
        this.radioChangeListener = listener;
    }

    protected void setState(RadioState state) {
        // Read once into a local, so a listener set to null by another thread between the check
        // and the call causes no NullPointerException.
        RadioChangeListener listener = this.radioChangeListener;
        if (listener != null) {
            listener.radioStateChanged(state);
        }
    }

    public boolean isPlaying() {
        return playerState.playing;
    }

    /**
     * Makes the queue that holds the first {@code playerState.bufferSize} bytes.
     */
    protected void setupQueue() {
        // Math.max keeps a negative size from making ByteArrayOutputStream throw; with a
        // bufferSize of 0 the first packet already meets the flush threshold, so output starts at
        // once.
        queue = new ByteArrayOutputStream(Math.max(playerState.bufferSize, 0));
    }

    /**
     * Opens the audio output for the stream info the decoder gave.
     */
    public void play() {
        StreamInfo info = playerState.streamInfo;
        int channelConfig = info.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(info.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer is the larger of the platform minimum and bufferSize: 44100 Hz, 1152
        // frames and 4608 bytes a packet give MMSRadio 44100/1152/2 = 19 packets, 87552 bytes; a
        // negative error code from getMinBufferSize leaves bufferSize.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, info.sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, playerState.bufferSize), AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * Stops decoding and the output.
     */
    public void pause() {
        // Clearing playing makes the decoding loop stop after its current readPacket.
        playerState.paused = true;
        playerState.playing = false;
        decoder.closeStream(audioStreamID);
        setState(RadioState.RADIO_STATE_STOPPED);
    }

    /**
     * Reads packets from the decoder on a thread of its own until the radio pauses or the stream
     * ends; a stream that ends or fails while playing is a network error.
     */
    protected void startDecoding() {
        // The fields are copied into finals, so the thread keeps the stream, queue, track and
        // state of this start even if a later call replaces them.
        final int streamId = this.audioStreamID;
        final ByteArrayOutputStream queue = this.queue;
        final AudioTrack track = this.audioTrack;
        final PlayerState state = this.playerState;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // At least 1024 bytes, even when bytesPerPacket is zero or smaller.
                byte[] packet = new byte[Math.max(state.streamInfo.bytesPerPacket, 1024)];
                // The last metadata text seen, so the listener hears only changes.
                String metadata = null;
                try {
                    while (state.playing && !shutdown_) {
                        int size = decoder.readPacket(streamId, packet);
                        if (size < 0) {
                            // A negative size after pause has cleared playing is the expected end,
                            // not an error.
                            if (state.playing) {
                                state.playing = false;
                                connected = false;
                                connectionError = true;
                                radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
                                setState(RadioState.RADIO_STATE_ERROR);
                            }
                            break;
                        }
                        if (state.started) {
                            track.write(packet, 0, size);
                            state.totalBytes += size;
                        } else {
                            queue.write(packet, 0, size);
                            // With a bufferSize of 87552 and 4608-byte packets, the 19th packet
                            // brings the queue to 87552 bytes and flushes it in one write.
                            if (queue.size() >= state.bufferSize) {
                                track.write(queue.toByteArray(), 0, queue.size());
                                state.totalBytes += queue.size();
                                queue.reset();
                                state.started = true;
                                setState(RadioState.RADIO_STATE_PLAYING);
                            }
                        }
                        String text = decoder.getMetadata(streamId);
                        if (text != null && !text.equals(metadata)) {
                            metadata = text;
                            RadioChangeListener listener = radioChangeListener;
                            if (listener != null) {
                                listener.radioMetadataChanged(new IcyMetadata(text));
                            }
                        }
                    }
                } finally {
                    // Runs on every way out of the loop, exceptions included, so the stream is
                    // closed and the track's native resources are freed.
                    decoder.closeStream(streamId);
                    track.release();
                }
            }
        }, "RadioStreams decoder");
        // A daemon thread does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
