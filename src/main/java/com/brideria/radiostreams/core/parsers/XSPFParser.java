package com.brideria.radiostreams.core.parsers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An XSPF playlist: XML with a root "playlist" whose trackList holds tracks, each with one or more
 * "location" URLs. The first location that is an absolute URL is the stream.
 */
public class XSPFParser implements IParser {

    @Override
    public URL parseStreamUrl(String playlist) {
        if(playlist == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(playlist));
            parser.nextTag();
            if(!"playlist".equals(parser.getName())) {
                return null;
            }
            int event;
            while((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // depth 4: playlist > trackList > track > location
                if(event == XmlPullParser.START_TAG && parser.getDepth() == 4
                        && "location".equals(parser.getName())) {
                    try {
                        return new URL(parser.nextText().trim());
                    } catch (MalformedURLException e) {
                        // a relative location
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // not XML
        }
        return null;
    }
}
