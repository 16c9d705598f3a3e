package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An M3U playlist: one entry a line, comment and directive lines starting with '#'. The first line
 * that is an absolute URL is the stream.
 */
public class M3UParser implements IParser {

    @Override
    public URL parseStreamUrl(String playlist) {
        if(playlist == null) {
            return null;
        }
        for(String line : playlist.split("\r?\n|\r")) {
            line = line.trim();
            if(line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                return new URL(line);
            } catch (MalformedURLException e) {
                // a relative entry or some other text
            }
        }
        return null;
    }
}
