/*
 * Plays an http or https radio stream, first resolving a playlist when the URI path ends in .m3u,
 * .pls or .xspf. In playlist state, play starts a DownloadTask whose callbacks collect the body
 * into playListData. onFinishLoading then parses it, replaces uri with the stream URL, switches to
 * audio state and calls doPlay. doPlay opens the stream through the decoder on its first call and,
 * once connected, sizes the buffer and starts decoding. Failures set radioError and the error
 * state; in audio state a failure or the end of a download pauses playback.
 */
package com.brideria.radiostreams.core.radio;

import android.util.Log;

import com.brideria.net.DownloadTask;
import com.brideria.net.ResponseListener;
import com.brideria.radiostreams.core.parsers.IParser;
import com.brideria.radiostreams.core.parsers.M3UParser;
import com.brideria.radiostreams.core.parsers.PLSParser;
import com.brideria.radiostreams.core.parsers.XSPFParser;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;

public class HTTPRadio extends Radio implements ResponseListener {

    /**
     * Collects the playlist body across onReceiveData calls; 4096 is only the starting capacity.
     */
    private ByteArrayOutputStream playListData = new ByteArrayOutputStream(4096);
    private int httpTimeout = 30000;
    private String httpUserAgent;
    private IParser playListParser;
    private HTTPState httpState;
    public enum HTTPState {
        HTTP_PLAYLIST_PARSING_STATE,
        HTTP_AUDIO_STREAMING_STATE,
    }

    public HTTPRadio(URI streamUri) throws ProtocolException {
        if(!streamUri.getScheme().equalsIgnoreCase("http")
                && !streamUri.getScheme().equalsIgnoreCase("https")) {
            throw new ProtocolException("Not a valid http or https URI");
        }

        initWithURI(streamUri);

        // take care of the stream type
        this.httpState = HTTPState.HTTP_PLAYLIST_PARSING_STATE;
        // Matching uses the path and is case-sensitive: /live.m3u?id=1 still matches because the
        // query is not part of the path, but /live.M3U falls through to audio streaming.
        if(streamUri.getPath().endsWith(".m3u")) {
            this.playListParser = new M3UParser();
        }
        else if(streamUri.getPath().endsWith(".pls")) {
            this.playListParser = new PLSParser();
        }
        else if(streamUri.getPath().endsWith(".xspf")) {
            this.playListParser = new XSPFParser();
        }
        else {
            // uri is not a playlist so it's audio
            this.httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
        }

        this.uri = streamUri;
    }

    public void requestPlayList () {
        // Clears a stale network error, since onFinishLoading skips parsing while radioError is a
        // network error.
        radioError = null;
        DownloadTask task = new DownloadTask(this);
        task.setTimeout(this.httpTimeout);
        task.setUserAgent(this.httpUserAgent);
        try {
            task.execute(this.uri.toURL());
        } catch (MalformedURLException e) {
            // A URI that can't become a URL is only logged; state and radioError stay unchanged.
            e.printStackTrace();
        }
    }

    private void connect () {
        this.audioStreamID = decoder.connectStream(this.uri.toString());
        // A negative stream ID from the decoder means the open failed.
        if(this.audioStreamID < 0) {
            radioError = RadioError.RADIO_ERROR_FILE_STREAM_OPEN;
            setState(RadioState.RADIO_STATE_ERROR);
        } else {
            connected = true;
            // connected is now true, so this doPlay takes the buffering branch instead of calling
            // connect again.
            doPlay();
        }
    }

    public void doPlay() {
        // Clears error and retry bookkeeping left by an earlier session before starting again.
        decodeError = false;
        connectionError = false;
        bufferFailures = 0;
        waitingForReconnection = false;
        if(!connected) {
            setState(RadioState.RADIO_STATE_CONNECTING);
            connect();
        }
        else {
            if (shutdown_)
            {
                Log.i("RadioStreams", "Shutting down");
                return;
            }

            setState(RadioState.RADIO_STATE_BUFFERING);

            playerState.paused = false;
            playerState.playing = true;

            decoder.avGetStreamInfo(playerState.streamInfo);

            // setup the buffer size so that we get at least 500ms of audio
            int queueSize;
            // Packets per half second: at 44100 Hz with 1152 frames per packet, 44100 / 1152 = 38
            // and 38 / 2 = 19, so bufferSize is 19 times bytesPerPacket; integer division rounds
            // down at each step.
            queueSize = playerState.streamInfo.sampleRate / playerState.streamInfo.framesPerPacket / 2;
            playerState.bufferSize = playerState.streamInfo.bytesPerPacket * queueSize;

            this.setupQueue();

            super.play();

            this.startDecoding();
        }
    }

    @Override
    public void play() {
        // A playlist URI is downloaded and parsed first; doPlay runs later from onFinishLoading.
        if(this.httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
            Log.i("RadioStreams", "Parsing State: " + this.uri.getPath());
            this.requestPlayList();
        }
        else {
            this.doPlay();
        }
    }

    @Override
    public void pause() {
        if(playerState.paused) {
            return;
        }

        super.pause();

        playerState.playing = false;
        // Dropping connected makes the next doPlay reopen the stream through connect.
        connected = false;

        if (playerState.started)
        {
            playerState.started = false;
            playerState.totalBytes = 0;
        }
    }

    public int getHttpTimeout () {
        return this.httpTimeout;
    }

    public void setHttpTimeout (int timeout) {
        this.httpTimeout = timeout;
    }

    public String getHttpUserAgent () {
        return this.httpUserAgent;
    }

    public void setHttpUserAgent (String s) {
        this.httpUserAgent = s;
    }

    // ResponseListener implementation

    @Override
    public void onReceiveResponse(HttpResponse response) {
        if(this.httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
            setState(RadioState.RADIO_STATE_BUFFERING);
        } else {
            setState(RadioState.RADIO_STATE_CONNECTING);
            // Emptying the buffer keeps data from an earlier request out of the next parse.
            this.playListData.reset();
        }
    }

    @Override
    public void onReceiveData(byte[] bytes, int size) {
        // Body bytes that arrive in audio streaming state are discarded.
        if(this.httpState == HTTPState.HTTP_PLAYLIST_PARSING_STATE) {
            this.playListData.write(bytes, 0, size);
        }
    }

    @Override
    public void onFinishLoading() {
        if (this.httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
            if(this.isPlaying()) {
                this.pause();
            }
        } else if (radioError != RadioError.RADIO_ERROR_NETWORK_ERROR) {
            // A download that failed has reported its network error already; it is not parsed.
            URI parsedUri = null;
            try {
                // If the parser yields null, calling toURI throws NullPointerException, which
                // leaves parsedUri null and ends in a playlist parsing error.
                parsedUri = playListParser.parseStreamUrl(this.playListData.toString()).toURI();
            } catch (URISyntaxException | NullPointerException ex) {
                // don't handle this error.
            }
            if(parsedUri != null) {
                this.uri = parsedUri;
                // In audio state, later play calls go straight to doPlay with the resolved stream
                // URL.
                this.httpState = HTTPState.HTTP_AUDIO_STREAMING_STATE;
                this.doPlay();
            } else {
                radioError = RadioError.RADIO_ERROR_PLAYLIST_PARSING;
                setState(RadioState.RADIO_STATE_ERROR);
            }
        }
    }

    @Override
    public void onFailWithError(Throwable throwable) {
        if(this.httpState == HTTPState.HTTP_AUDIO_STREAMING_STATE) {
            if(this.isPlaying()) {
                connectionError = true;
                this.pause();
            }
        } else {
            // In playlist state any download failure sets a network error, which also makes the
            // following onFinishLoading skip parsing.
            radioError = RadioError.RADIO_ERROR_NETWORK_ERROR;
            setState(RadioState.RADIO_STATE_ERROR);
        }
    }
}
