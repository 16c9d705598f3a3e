package com.brideria.radiostreams.core.parsers;

import java.net.URL;

/**
 * Finds the stream URL in the text of a playlist.
 */
public interface IParser {

    /**
     * @return the first stream URL of the playlist, or null when the text is not a playlist of
     * this kind or lists no URL.
     */
    URL parseStreamUrl(String playlist);
}
