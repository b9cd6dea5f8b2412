/*
 * Turns the ef:spooler elements of an ef:list-spoolers element into Spooler beans, one per element
 * in document order. A null list gives an empty list rather than an error, so callers can pass an
 * element that was not found.
 */
package com.raldanor.rest.system;

import com.raldanor.rest.RestUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A spooler of the user, as ef:list-spoolers lists it: its uri, name, number of items, and its
 * creation, last modification and expiration times (ms since the epoch; 0 when it has none).
 */
@Data
public class Spooler {

    private String uri;
    private String name;
    private int items;
    private long creationTime;
    private long lastModified;
    private long expiration;

    /**
     * @param list an ef:list-spoolers (none: an empty list)
     * @return its ef:spooler
     */
    public static List<Spooler> asList(final Element list) {
        final List<Spooler> spoolers = new ArrayList<>();
        if (list != null) {
            // getElementsByTagName matches by the prefixed tag name at any depth, so ef:spooler
            // elements nested deeper under the list are collected too.
            final NodeList nodes = list.getElementsByTagName("ef:spooler");
            for (int i = 0; i < nodes.getLength(); i++) {
                final Element node = (Element) nodes.item(i);
                final Spooler spooler = new Spooler();
                // A missing uri or name attribute yields an empty string, as DOM getAttribute
                // does, never null.
                spooler.setUri(node.getAttribute("uri"));
                spooler.setName(node.getAttribute("name"));
                spooler.setItems(RestUtils.attributeAsInt(node, "items"));
                // Each time is read from its -long attribute and converted by Item.toLong. The
                // expiration field is taken from life-time-long.
                spooler.setCreationTime(Item.toLong(node.getAttribute("creation-time-long")));
                spooler.setLastModified(Item.toLong(node.getAttribute("last-modified-long")));
                spooler.setExpiration(Item.toLong(node.getAttribute("life-time-long")));
                spoolers.add(spooler);
            }
        }
        return spoolers;
    }
}
