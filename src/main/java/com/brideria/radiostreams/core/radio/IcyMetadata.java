package com.brideria.radiostreams.core.radio;

/**
 * The ICY metadata of a stream, as in "StreamTitle='Artist - Title';StreamUrl='';".
 */
public class IcyMetadata {

    /** The StreamTitle, or null when the metadata has none. */
    public final String radioTitle;

    public IcyMetadata(String metadata) {
        String title = null;
        int start = metadata.indexOf("StreamTitle='");
        if (start >= 0) {
            start += "StreamTitle='".length();
            // a title may hold quotes: the field ends at "';", else at the last quote
            int end = metadata.indexOf("';", start);
            if (end < 0) {
                end = metadata.lastIndexOf('\'');
            }
            if (end < start) {
                end = metadata.length();
            }
            title = metadata.substring(start, end);
        }
        this.radioTitle = title;
    }
}
