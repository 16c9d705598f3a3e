package javaxt.rss;

/*
 * Stand-in for javaxt.rss (javaxt-core's RSS and Atom reader), which is not served here: one item of
 * a feed, with its title, link, description (RSS "description", Atom "summary" or "content"), date
 * (RSS "pubDate" or "date", Atom "published" or "updated") and Media RSS thumbnails.
 */

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Item {

    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};

    /** An image of the item (Media RSS "thumbnail"); width 0 when the feed gives none. */
    public static class Thumbnail {
        public String url;
        public int width;
    }

    public List<Thumbnail> thumbnails = new ArrayList<>();

    private final String title, description;
    private final URL link;
    private final Date date;

    Item(Element element) {
        title = text(element, "title");
        description = text(element, "description", "summary", "content");
        link = link(element);
        date = date(text(element, "pubDate", "date", "published", "updated"));
        final NodeList all = element.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            final Element e = (Element) all.item(i);
            if (!"thumbnail".equals(Feed.name(e)))
                continue;
            final Thumbnail thumbnail = new Thumbnail();
            thumbnail.url = e.getAttribute("url");
            try {
                thumbnail.width = Integer.parseInt(e.getAttribute("width").trim());
            } catch (NumberFormatException ignored) {
            }
            thumbnails.add(thumbnail);
        }
    }

    public String getTitle() {
        return title;
    }

    /** The description as the feed gives it (HTML markup included); empty when there is none. */
    public String getDescription() {
        return description;
    }

    /** The item's URL: an RSS link's text, an Atom link's href; null when absent or not a URL. */
    public URL getLink() {
        return link;
    }

    public Date getDate() {
        return date;
    }

    /** The text of the first child element with one of the names, trimmed; empty when none. */
    private static String text(Element element, String... names) {
        for (String name : names)
            for (Element child : Feed.children(element, name))
                return child.getTextContent().trim();
        return "";
    }

    private static URL link(Element element) {
        for (Element child : Feed.children(element, "link")) {
            final String rel = child.getAttribute("rel");
            final String href = child.hasAttribute("href") ? child.getAttribute("href") : child.getTextContent();
            if (rel.isEmpty() || "alternate".equals(rel))
                try {
                    return new URL(href.trim());
                } catch (MalformedURLException e) {
                    return null;
                }
        }
        return null;
    }

    private static Date date(String text) {
        for (String format : DATE_FORMATS)
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        return null;
    }
}
