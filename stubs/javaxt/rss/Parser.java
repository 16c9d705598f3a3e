package javaxt.rss;

/*
 * Stand-in for javaxt.rss (javaxt-core's RSS and Atom reader), which is not served here: reads the
 * feeds of a DOM document, an RSS document's channels or an Atom feed, with the JDK's DOM.
 */

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

public class Parser {

    private final Feed[] feeds;

    public Parser(Document document) {
        final List<Feed> list = new ArrayList<>();
        final Element root = document.getDocumentElement();
        if (root != null && "feed".equals(Feed.name(root)))
            list.add(new Feed(root));
        else if (root != null)
            for (Element channel : Feed.children(root, "channel"))
                list.add(new Feed(channel));
        feeds = list.toArray(new Feed[0]);
    }

    public Feed[] getFeeds() {
        return feeds;
    }
}
