/*
 * Plays HTTPRadio against a local HttpServer on the loopback address and checks the state sequence
 * it reports. The server serves an M3U playlist that points to an endless ICY stream, and a 404 in
 * place of a playlist. A third test aims at a port with nothing listening. The test class is the
 * radio's listener: it records each new state, dropping repeats, and the last stream title. It
 * waits by idling the main looper and polling those records.
 */
package com.brideria.radiostreams.core.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.brideria.radiostreams.core.radio.Radio.RadioState.*;

@RunWith(RobolectricTestRunner.class)
public class HTTPRadioTest implements Radio.RadioChangeListener {

    /**
     * Made fresh for each test in startServer and stopped in stopServer.
     */
    private HttpServer server;
    /**
     * Written by the listener callbacks and read by hasState, both synchronized on the test
     * instance.
     */
    private final List<Radio.RadioState> states = new ArrayList<>();
    /**
     * Volatile, as it may be set from a thread other than the one that reads it.
     */
    private volatile String title;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port. url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the endless /live handler from blocking the playlist requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // The playlist holds an absolute URL to /live on the same server.
        server.createContext("/list.m3u", ex -> answer(ex, 200, "#EXTM3U\n#EXTINF:-1,Radio\n" + url("/live") + "\n"));
        // Returns 404 with an HTML body, which the M3U parsing is expected to reject.
        server.createContext("/bad.m3u", ex -> answer(ex, 404, "<html>Not Found</html>"));
        server.createContext("/live", ex -> {
            // an endless stream with ICY metadata after every 16000 bytes, till the radio hangs up
            ex.getResponseHeaders().add("icy-metaint", "16000");
            // A length of 0 makes the response chunked and open-ended.
            ex.sendResponseHeaders(200, 0);
            byte[] text = "StreamTitle='Artist - Song';".getBytes(StandardCharsets.UTF_8);
            // In ICY metadata the first byte gives the block length in 16-byte units. So 2 means
            // 32 bytes of text, padded with zeros; the 28-byte StreamTitle text fits.
            byte[] meta = new byte[1 + 2 * 16];
            meta[0] = 2;
            System.arraycopy(text, 0, meta, 1, text.length);
            try (OutputStream out = ex.getResponseBody()) {
                while (true) {
                    // 16000 bytes of zeros for audio, matching icy-metaint, so each metadata block
                    // starts where the client expects it.
                    out.write(new byte[16000]);
                    out.write(meta);
                    // Paces the stream so the handler does not write without pause.
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException hungUp) {
                // the radio closed the stream
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges such as the endless stream.
        server.stop(0);
    }

    @Test
    public void playlistStreamBuffersThenPlaysAndStopsOnPause() throws Exception {
        Radio radio = new HTTPRadio(new URI(url("/list.m3u")));
        radio.setRadioChangeListener(this);
        radio.play();
        // Returns once PLAYING is recorded, or after about ten seconds without it.
        waitFor(RADIO_STATE_PLAYING);
        radio.pause();
        // Checked right after pause returns, so STOPPED must already be reported by then.
        assertEquals(Arrays.asList(RADIO_STATE_CONNECTING, RADIO_STATE_BUFFERING, RADIO_STATE_PLAYING,
                RADIO_STATE_STOPPED), states);
        // The metadata's title is expected to be the text between the quotes.
        assertEquals("Artist - Song", title);
    }

    @Test
    public void playlistThatIsNotOneEndsInParsingError() throws Exception {
        Radio radio = new HTTPRadio(new URI(url("/bad.m3u")));
        radio.setRadioChangeListener(this);
        radio.play();
        waitFor(RADIO_STATE_ERROR);
        // A playlist that fails to parse goes from CONNECTING straight to ERROR, with no
        // buffering.
        assertEquals(Arrays.asList(RADIO_STATE_CONNECTING, RADIO_STATE_ERROR), states);
        assertEquals(Radio.RadioError.RADIO_ERROR_PLAYLIST_PARSING, radio.radioError);
    }

    @Test
    public void playlistThatCannotBeFetchedEndsInNetworkError() throws Exception {
        // A free port is taken and closed at once, so a connection to it is expected to be
        // refused.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // the download runs at once; its end is then on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Radio radio = new HTTPRadio(new URI("http://127.0.0.1:" + closedPort + "/list.m3u"));
        radio.setRadioChangeListener(this);
        radio.play();
        // The download already ran inline, so one idle is enough for its ending to be handled.
        shadowOf(Looper.getMainLooper()).idle();
        // Only ERROR is expected here, with no CONNECTING before it.
        assertEquals(Arrays.asList(RADIO_STATE_ERROR), states);
        assertEquals(Radio.RadioError.RADIO_ERROR_NETWORK_ERROR, radio.radioError);
    }

    @Override
    public synchronized void radioStateChanged(Radio.RadioState state) {
        // repeats dropped, as the player service does
        if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
    }

    @Override
    public void radioMetadataChanged(IcyMetadata metadata) {
        title = metadata.radioTitle;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds in all. Each pass idles the main
     * looper so posted callbacks can run. On timeout it returns quietly and the test's assertions
     * then fail.
     */
    private void waitFor(Radio.RadioState state) throws InterruptedException {
        for (int i = 0; i < 500 && !hasState(state); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private synchronized boolean hasState(Radio.RadioState state) {
        return states.contains(state);
    }

    /**
     * Builds URLs on this test's server, using the port the system picked.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Sends a fixed Content-Length equal to the body's byte count. Closing the stream then
        // ends the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
