/*
 * Reads interactive sessions out of an ef:list-spoolers element. Each ef:spooler gives its uri
 * attribute and the text of its ef:name, ef:owner and ef:creation-time children. The remaining
 * fields come from ef:metadata entries, matched by the value of their attribute attribute. All
 * values stay strings, with no parsing of times or status.
 */
package com.raldanor.rest.vdi;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An interactive session, as its spooler lists it (ef:spooler with its INTERACTIVE_SESSION_*
 * metadata): uri, name, owner, creation time, status, type, remote, cluster and execution host.
 */
@Data
public class InteractiveSession {

    private String uri;
    private String name;
    private String owner;
    private String creationTime;
    private String status;
    private String type;
    private String remote;
    private String cluster;
    private String executionHost;

    /**
     * @param list an ef:list-spoolers of session spoolers
     * @return its sessions
     */
    public static List<InteractiveSession> asList(final Element list) {
        final List<InteractiveSession> sessions = new ArrayList<>();
        // The list must not be null: unlike Spooler.asList, this method does not check for null.
        final NodeList spoolers = list.getElementsByTagName("ef:spooler");
        for (int i = 0; i < spoolers.getLength(); i++) {
            final Element spooler = (Element) spoolers.item(i);
            final InteractiveSession session = new InteractiveSession();
            session.setUri(spooler.getAttribute("uri"));
            session.setName(text(spooler, "ef:name"));
            session.setOwner(text(spooler, "ef:owner"));
            session.setCreationTime(text(spooler, "ef:creation-time"));
            // Metadata is searched at any depth under this spooler. A missing entry leaves its
            // field null. When an attribute appears twice, the later entry wins, since each match
            // overwrites the field.
            final NodeList metadata = spooler.getElementsByTagName("ef:metadata");
            for (int j = 0; j < metadata.getLength(); j++) {
                final Element entry = (Element) metadata.item(j);
                final String value = entry.getTextContent();
                // An entry without an attribute attribute gives an empty string, which falls to
                // the default case and is ignored, as are unknown attribute names.
                switch (entry.getAttribute("attribute")) {
                case "INTERACTIVE_SESSION_STATUS":
                    session.setStatus(value);
                    break;
                case "INTERACTIVE_SESSION_TYPE":
                    session.setType(value);
                    break;
                case "INTERACTIVE_SESSION_REMOTE":
                    session.setRemote(value);
                    break;
                case "INTERACTIVE_SESSION_CLUSTER":
                    session.setCluster(value);
                    break;
                case "INTERACTIVE_SESSION_EXECUTION_HOST":
                    session.setExecutionHost(value);
                    break;
                default:
                    break;
                }
            }
            sessions.add(session);
        }
        return sessions;
    }

    /**
     * Returns the text of the first descendant with the tag, or null when there is none. For
     * example, a spooler without an ef:owner gets a null owner.
     */
    private static String text(final Element element, final String tag) {
        final NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
