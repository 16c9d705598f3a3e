package com.brideria.radiostreams.core.parsers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * A PLS playlist: a "[playlist]" section of key=value lines, the entries being File1, File2 ...
 * The first FileN that is an absolute URL is the stream.
 */
public class PLSParser implements IParser {

    @Override
    public URL parseStreamUrl(String playlist) {
        if(playlist == null || !playlist.toLowerCase(Locale.US).contains("[playlist]")) {
            return null;
        }
        for(String line : playlist.split("\r?\n|\r")) {
            int eq = line.indexOf('=');
            if(eq < 0 || !line.substring(0, eq).trim().toLowerCase(Locale.US).matches("file\\d+")) {
                continue;
            }
            try {
                return new URL(line.substring(eq + 1).trim());
            } catch (MalformedURLException e) {
                // a relative entry
            }
        }
        return null;
    }
}
