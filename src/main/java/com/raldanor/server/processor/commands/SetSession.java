/*
 * Turns ef:session elements in a response into session settings of the current user. evaluate
 * reads the child elements of each ef:session element and passes them to addSessionValue. That
 * method sets or removes a setting on the User and, when the element has persistent="true",
 * mirrors the change in the user's preferences from UserPreferencesManager. Each ef:session
 * element is removed after evaluation. Once all are done, the preferences are flushed with
 * update(), even when no ef:session element was found.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.processor.AbstractCommand;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Create, modify or remove session's options
 */
public class SetSession extends AbstractCommand {

    private static final String EF_SESSION = "ef:session";
    private static final String EF_OPTION = "ef:option";
    private static final String ID = "id";

    /**
     * Located once when the command is constructed and shared by all later execute calls.
     */
    private final UserPreferencesManager prefManager = Utils
            .locate(UserPreferencesManager.class);

    public boolean requireClientSession() {
        // Returns true, whereas MetadataCommand, RFBCommand and ResetSpooler return false.
        return true;
    }

    public Document execute(final Document result,
            final Map<String, Object> parameters) {

        final User user = getUser(parameters);
        // With a null user no tag is processed or removed, and the preferences are not flushed.
        if (user != null) {

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        new StringBuilder().append("found user (")
                                .append(user.getUsername()).append(")")
                                .toString());
            }

            final List<Element> sessionXMLs = getTags(result, EF_SESSION);
            for (Element sessionXML : sessionXMLs) {
                evaluate(sessionXML, user);
                XMLUtils.removeNode(sessionXML);
            }
            // flush the preferences
            prefManager.getPreferences(user).update();

        } else {
            getLog().warn("user is NULL");
        }

        return result;
    }

    private void evaluate(Element sessionXML, User user) {

        // persistent defaults to false, so settings stay in the session only unless the element
        // opts in.
        boolean isPersistent = XMLUtils.getAttributeAsBoolean(sessionXML,
                "persistent", false, getLog());

        // add all session variable
        NodeList list = sessionXML.getChildNodes();
        // getChildNodes covers direct children only; text and comment nodes between the options
        // are skipped.
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                addSessionValue((Element) node, user, isPersistent);
            }
        }

    }

    private void addSessionValue(Element xml, User user, boolean isPersistent) {
        // The tag name only causes a warning; a child that is not ef:option but has a valid id is
        // still applied.
        if (!xml.getTagName().equals(EF_OPTION) && getLog().isWarnEnabled()) {
            getLog().warn(
                    new StringBuilder()
                            .append("Only tag (" + EF_OPTION + ") can be used ")
                            .append("as child of (" + EF_SESSION
                                    + "). Tag (")
                            .append(xml.getTagName())
                            .append(") is not allowed.").toString());
        }

        // get the option id property and check that it is a valid property name
        String name = xml.getAttribute(ID);
        // An id that fails isValidPropertyName discards the whole child with a warning.
        if (Utils.isValidPropertyName(name)) {

            // Generates the value object (the text of the node)
            NodeList childNodes = xml.getChildNodes();
            // All-text content becomes a string value, so <ef:option id="x">1</ef:option> sets x
            // to "1", while void text removes x. Element content is stored as a SessionValue built
            // from the child nodes.
            if (XMLUtils.isAllText(childNodes)) {
                String value = XMLUtils.asText(childNodes);
                if (Utils.isVoid(value)) {
                    removeSessionSetting(user, name, isPersistent);
                } else {
                    addSessionSetting(user, name, new SessionValue(value),
                            isPersistent);
                }
            } else {
                addSessionSetting(user, name, new SessionValue(childNodes),
                        isPersistent);
            }
        } else {
            getLog().warn(
                    new StringBuilder().append("Invalid session variable (")
                            .append(name).append(") discarded").toString());
        }
    }

    /**
     * The session is written first; the preference then stores value.toString(), so element
     * content is persisted in its string form.
     */
    private void addSessionSetting(User user, String name, SessionValue value,
            boolean isPersistent) {
        // first add the session setting
        user.addSessionSetting(name, value);

        if (isPersistent) {
            String valueToAdd = value.toString();
            prefManager.getPreferences(user).put(name, valueToAdd);

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        new StringBuilder().append("Persistent session variable (")
                                .append(name).append(") has been added.")
                                .toString());

            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder().append("Session variable (")
                    .append(name).append(") has been added.").toString());
        }

    }

    /**
     * Works like addSessionSetting: the session entry is removed first, and the preference entry
     * only when persistent.
     */
    private void removeSessionSetting(User user, String name,
            boolean isPersistent) {

        // first remove the session setting
        user.removeSessionSetting(name);

        if (isPersistent) {
            prefManager.getPreferences(user).remove(name);
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        new StringBuilder().append("Persistent session variable (")
                                .append(name).append(") has been removed")
                                .toString());
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(new StringBuilder().append("Session variable (")
                    .append(name).append(") has been removed").toString());
        }

    }
}
