package com.raldanor.rest.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A session of a user on the portal (ef:http-session): its id, user and login names, creation
 * time, server and the licence tokens it holds.
 */
@Data
public class Session {

    private String id;
    private String username;
    private String loginName;
    private String creationTime;
    private String server;
    private Map<String, Integer> licenseTokens = new TreeMap<>();

    /**
     * @param list an ef:http-session-list
     * @return its ef:http-session
     */
    public static List<Session> asList(final Element list) {
        final List<Session> sessions = new ArrayList<>();
        final NodeList nodes = list.getElementsByTagName("ef:http-session");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element node = (Element) nodes.item(i);
            final Session session = new Session();
            session.setId(node.getAttribute("id"));
            session.setUsername(text(node, "ef:user-name"));
            session.setLoginName(text(node, "ef:login-name"));
            session.setCreationTime(text(node, "ef:creation-time"));
            session.setServer(text(node, "ef:server"));
            final NodeList tokens = node.getElementsByTagName("ef:license-tokens");
            for (int j = 0; j < tokens.getLength(); j++) {
                final Element token = (Element) tokens.item(j);
                session.getLicenseTokens().put(token.getAttribute("licenseId"),
                        Integer.valueOf(token.getAttribute("tokens")));
            }
            sessions.add(session);
        }
        return sessions;
    }

    private static String text(final Element element, final String tag) {
        final NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
