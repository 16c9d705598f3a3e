package javaxt.rss;

/*
 * Stand-in for javaxt.rss (javaxt-core's RSS and Atom reader), which is not served here: one feed,
 * an RSS channel or an Atom feed element, and its items (RSS "item", Atom "entry").
 */

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

public class Feed {

    private final Item[] items;

    Feed(Element element) {
        final List<Item> list = new ArrayList<>();
        for (Element child : children(element, "item", "entry"))
            list.add(new Item(child));
        items = list.toArray(new Item[0]);
    }

    public Item[] getItems() {
        return items;
    }

    /** The element's name without its namespace prefix. */
    static String name(Node node) {
        final String local = node.getLocalName();
        final String name = local != null ? local : node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The child elements with one of the names, in document order. */
    static List<Element> children(Element parent, String... names) {
        final List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                for (String name : names)
                    if (name.equals(name(n)))
                        result.add((Element) n);
        return result;
    }
}
