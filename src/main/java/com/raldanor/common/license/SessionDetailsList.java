/*
 * Collects SessionDetails in insertion order and keeps the set of distinct usernames among them.
 * It renders them as one ef:http-session-list element whose children are each session's own
 * element.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionDetailsList implements Iterable<SessionDetails>{
    private static final String EF_HTTP_SESSION_LIST = "ef:http-session-list";

    private final List<SessionDetails> sessionDetails = new ArrayList<>();

    /**
     * Distinct usernames: two sessions of the same user add one entry, so the set can be smaller
     * than the number of sessions.
     */
    private final Set<String> users = new HashSet<>();

    void add(SessionDetails e) {
        sessionDetails.add(e);
        users.add(e.getUsername());
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Set<String> loggedUsers() {
        return users;
    }

    @Override
    public Iterator<SessionDetails> iterator() {
        return sessionDetails.iterator();
    }

    public Element toNode() throws DOMException {
        final DocParser docParser = Utils.locate(DocParser.class);
        final Document doc = docParser.newDocument();
        final Element element = toNode(doc);

        doc.appendChild(element);
        return element;
    }

    /**
     * Each session's element is created in the given document and appended in the order add
     * received them; the list element itself is left unattached.
     */
    public Element toNode(Document doc) throws DOMException {
        Element sessionListEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_HTTP_SESSION_LIST);

        for (SessionDetails session : sessionDetails) {
            sessionListEl.appendChild(session.toNode(doc));
        }

        return sessionListEl;
    }
}
