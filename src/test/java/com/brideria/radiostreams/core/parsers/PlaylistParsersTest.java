/*
 * Checks that the M3U, PLS and XSPF parsers each return the stream URL from their own playlist
 * format. Each must return null for an HTML error page, and the PLS and XSPF parsers are also fed
 * text in a format close to their own.
 */
package com.brideria.radiostreams.core.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParsersTest {

    /**
     * An HTML error page, as a server might return in place of a playlist.
     */
    private static final String NOT_A_PLAYLIST = "<html><body>404 Not Found</body></html>";

    @Test
    public void eachParserFindsTheStreamUrlInItsKindOfPlaylistOnly() {
        IParser m3u = new M3UParser(), pls = new PLSParser(), xspf = new XSPFParser();
        // The '#' lines and the relative entry "live.aac" are expected to be passed over in favor
        // of the absolute http URL. Lines end in CRLF here.
        assertEquals("http://a.example/live.mp3", m3u.parseStreamUrl(
                "#EXTM3U\r\n#EXTINF:-1,Radio A\r\nlive.aac\r\nhttp://a.example/live.mp3\r\n").toString());
        // The value of File1 is expected, with the port kept.
        assertEquals("http://b.example:8000/stream", pls.parseStreamUrl(
                "[playlist]\nNumberOfEntries=1\nTitle1=Radio B\nFile1=http://b.example:8000/stream\nVersion=2\n").toString());
        // The playlist-level location is expected to be passed over. The URL comes from the
        // track's location.
        assertEquals("http://c.example/c.ogg", xspf.parseStreamUrl(
                "<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">"
                        + "<location>http://c.example/list.xspf</location><trackList><track>"
                        + "<title>Radio C</title><location>http://c.example/c.ogg</location>"
                        + "</track></trackList></playlist>").toString());
        for (IParser parser : new IParser[]{m3u, pls, xspf}) {
            assertNull(parser.parseStreamUrl(NOT_A_PLAYLIST));
        }
        // The same File1 line without the [playlist] header must give null.
        assertNull(pls.parseStreamUrl("File1=http://b.example:8000/stream"));
        // A location element outside an XSPF playlist must give null.
        assertNull(xspf.parseStreamUrl("<rss><channel><location>http://c.example/c.ogg</location></channel></rss>"));
    }
}
