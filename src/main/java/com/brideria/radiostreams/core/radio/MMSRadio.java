package com.brideria.radiostreams.core.radio;

import java.net.ProtocolException;
import java.net.URI;
import java.util.Locale;

/**
 * A stream with an mms URI (mms, mmsh, mmst), which the decoder opens itself: there is no playlist
 * stage.
 */
public class MMSRadio extends Radio {

    public MMSRadio(URI streamUri) throws ProtocolException {
        if (streamUri.getScheme() == null || !streamUri.getScheme().toLowerCase(Locale.US).startsWith("mms")) {
            throw new ProtocolException("Not a valid mms URI");
        }
        initWithURI(streamUri);
    }

    /**
     * Connects on the calling thread, then buffers and plays as the decoding thread goes.
     */
    @Override
    public void play() {
        if (playerState.playing) {
            return;
        }
        connectionError = false;
        setState(RadioState.RADIO_STATE_CONNECTING);
        audioStreamID = decoder.connectStream(uri.toString());
        if (audioStreamID < 0) {
            radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
            setState(RadioState.RADIO_STATE_ERROR);
            return;
        }
        connected = true;
        setState(RadioState.RADIO_STATE_BUFFERING);
        playerState.paused = false;
        playerState.playing = true;
        playerState.started = false;
        decoder.avGetStreamInfo(playerState.streamInfo);
        // at least 500 ms of audio, as HTTPRadio does
        int queueSize = playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket / 2;
        playerState.bufferSize = playerState.streamInfo.bytesPerPacket * queueSize;
        setupQueue();
        super.play();
        startDecoding();
    }
}
