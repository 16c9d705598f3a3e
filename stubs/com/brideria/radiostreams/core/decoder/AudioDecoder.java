/*
 * Stand-in for the radio core's native audio decoder (an FFmpeg-style library built for the
 * device), which is not in the tree. It opens the stream over HTTP and reports what it finds in the
 * response headers; it decodes nothing: each packet it hands out is silence as long as the bytes
 * it read. ICY metadata interleaved in the stream is taken out and kept.
 */
package com.brideria.radiostreams.core.decoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AudioDecoder {

    /** What the decoder found in a stream: the decoded PCM is 16-bit. */
    public static class StreamInfo {
        public int sampleRate;
        public int channels;
        public int framesPerPacket;
        public int bytesPerPacket;
    }

    private volatile int streamId;
    private volatile HttpURLConnection connection;
    private volatile DataInputStream input;
    private int metaInterval;
    private int bytesToMeta;
    private volatile String metadata;

    /**
     * Opens the stream (an mms URL as MMS over HTTP) and closes the one opened before.
     *
     * @return the stream's id, or -1 when it cannot be opened.
     */
    public int connectStream(String url) {
        close();
        try {
            connection = (HttpURLConnection) new URL(url.replaceFirst("(?i)^mmsh?://", "http://")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Icy-MetaData", "1");
            if(connection.getResponseCode() / 100 != 2) {
                close();
                return -1;
            }
            metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
            bytesToMeta = metaInterval;
            input = new DataInputStream(connection.getInputStream());
            return ++streamId;
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            close();
            return -1;
        }
    }

    /** Fills in what the response of the stream last opened tells. */
    public void avGetStreamInfo(StreamInfo info) {
        HttpURLConnection connection = this.connection;
        String type = connection != null ? String.valueOf(connection.getContentType()) : "";
        info.sampleRate = connection != null ? connection.getHeaderFieldInt("icy-sr", 44100) : 44100;
        info.channels = 2;
        info.framesPerPacket = type.contains("aac") ? 1024 : 1152;
        info.bytesPerPacket = info.framesPerPacket * info.channels * 2;
    }

    /**
     * Reads the next packet into the buffer.
     *
     * @return the packet's size, or -1 at the end of the stream or when reading fails.
     */
    public int readPacket(int id, byte[] buffer) {
        DataInputStream in = input;
        if(id != streamId || in == null) {
            return -1;
        }
        try {
            if(metaInterval > 0 && bytesToMeta == 0) {
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                String text = new String(block, StandardCharsets.UTF_8).trim();
                if(!text.isEmpty()) {
                    metadata = text;
                }
                bytesToMeta = metaInterval;
            }
            int size = in.read(buffer, 0, metaInterval > 0 ? Math.min(buffer.length, bytesToMeta) : buffer.length);
            if(size > 0) {
                bytesToMeta -= size;
                Arrays.fill(buffer, 0, size, (byte) 0);
            }
            return size;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The ICY metadata text last found in the stream ("StreamTitle='...';"), or null. */
    public String getMetadata(int id) {
        return id == streamId ? metadata : null;
    }

    /** Closes the stream; a read blocked on it returns -1. */
    public void closeStream(int id) {
        if(id == streamId) {
            close();
        }
    }

    private void close() {
        HttpURLConnection connection = this.connection;
        if(connection != null) {
            connection.disconnect();
        }
        connection = null;
        input = null;
        metadata = null;
    }
}
