/*
 * Lombok bean for one file-manager entry, plus asList, which reads each fm:item under an fm:items
 * element. vroot and path come from the enclosing fm:items, so every item of one call shares them.
 * size and modified are parsed into longs.
 */
package com.raldanor.rest.system;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A file or folder of a spooler, as the file manager lists it (fm:items/fm:item).
 */
@Data
public class Item {

    private String spoolerUri;
    private String vroot;
    private String path;
    private String name;
    private String type;
    private long size;
    private long modified;

    /**
     * @param spoolerUri the spooler listed
     * @param items its fm:items (none: an empty list)
     * @return the fm:item of the items
     */
    public static List<Item> asList(final String spoolerUri, final Element items) {
        final List<Item> list = new ArrayList<>();
        // A null fm:items gives an empty list rather than an exception.
        if (items != null) {
            final NodeList nodes = items.getElementsByTagName("fm:item");
            for (int i = 0; i < nodes.getLength(); i++) {
                final Element node = (Element) nodes.item(i);
                final Item item = new Item();
                item.setSpoolerUri(spoolerUri);
                // vroot and path are read from the items element on every pass, so they hold the
                // same values for all items.
                item.setVroot(items.getAttribute("vroot"));
                item.setPath(items.getAttribute("path"));
                item.setName(node.getAttribute("name"));
                item.setType(node.getAttribute("type"));
                // For example, size="2048" gives 2048, and an absent size reaches toLong as "" and
                // gives 0. A non-numeric value throws NumberFormatException out of asList.
                item.setSize(toLong(node.getAttribute("size")));
                item.setModified(toLong(node.getAttribute("modified")));
                list.add(item);
            }
        }
        return list;
    }

    static long toLong(final String value) {
        // An empty string gives 0 and anything else goes to Long.parseLong; a null value throws
        // before the emptiness test can return.
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }
}
