/*
 * Holds one HTTP session's identity (a UUID derived from the session id, the user's name and login
 * name, owner type, creation time and local server address) plus a token count per license id. It
 * renders these as a namespaced ef:http-session XML element or as a one-line summary. The
 * constructor reads everything from the HttpSession once; afterwards only the token map changes.
 * Being Serializable lets TokenAllocationTable keep it as a value in its distributed session map.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.utils.ServerUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String EF_HTTP_SESSION = "ef:http-session";

    private final String id;
    private final String username;
    private final String loginName;
    private final String type;
    private final boolean userType;
    private final long creationTime;
    private final String server;
    /**
     * Token count per license id; setTokens overwrites any earlier count for the same id, and
     * HashMap iteration leaves the order of entries in toNode unspecified.
     */
    private final Map<String,Integer> licenseTokens = new HashMap<>();

    /**
     * Package-private, so details are built only inside this package; userType is true only when
     * the owner type equals "user" exactly, so a null type yields false.
     */
    SessionDetails(HttpSession session) {
        this.id = generateIdFrom(session);
        this.username = ServerUtils.getUser(session).getUsername();
        this.loginName = ServerUtils.getUser(session).getLoginName();
        this.type = LicenseUtil.getOwnerType(session);
        this.userType = "user".equals(type);
        this.creationTime = session.getCreationTime();
        this.server = Utils.getLocalServerAddress();
    }

    public String getUsername() {
        return username;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getServer() {
        return server;
    }

    /**
     * Returns the live map, not a copy, so a caller that removes an entry changes this object's
     * holdings.
     */
    public Map<String,Integer> getLicenseTokens() {
        return licenseTokens;
    }

    protected void setTokens(String licenseId, int nrTokens) {
        licenseTokens.put(licenseId,nrTokens);
    }

    /**
     * True only when the license has an entry whose count is above zero; an entry of 0 counts as
     * holding nothing.
     */
    protected boolean hasTokens(String licenseId) {
        if (licenseTokens.containsKey(licenseId) &&
                licenseTokens.get(licenseId) >0){
            return true;
        }
        return false;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds a new Date from the stored milliseconds on each call, so callers cannot alter the
     * recorded time.
     */
    public Date getCreationTime() {
        return new Date(creationTime);
    }

    /**
     * Creates a fresh document through the located DocParser, makes the element its root and
     * returns it.
     */
    public Element toNode() throws DOMException {
        final DocParser docParser = Utils.locate(DocParser.class);
        final Document doc = docParser.newDocument();
        final Element element = toNode(doc);

        doc.appendChild(element);
        return element;
    }

    /**
     * Builds the element inside the given document without attaching it; children follow in fixed
     * order: user name, login name, RFC 3339 creation time, server, then the token list.
     */
    public Element toNode(Document doc) throws DOMException {
        Element sessionEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_HTTP_SESSION);
        sessionEl.setAttribute("id", getId());

        Element childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:user-name");
        childEl.setTextContent(getUsername());
        sessionEl.appendChild(childEl);

        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:login-name");
        childEl.setTextContent(getLoginName());
        sessionEl.appendChild(childEl);

        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:creation-time");
        childEl.setTextContent(DateFormatter.formatDateAsRFC3339(getCreationTime()));
        sessionEl.appendChild(childEl);

        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:server");
        childEl.setTextContent(getServer());
        sessionEl.appendChild(childEl);

        // The token list element is always added, empty when no license is held, with one child
        // per entry carrying licenseId and tokens attributes.
        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-tokens-list");
        for (Map.Entry<String,Integer> licEntry : getLicenseTokens().entrySet()) {
            Element licTokenEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-tokens");
            licTokenEl.setAttribute("licenseId", licEntry.getKey());
            licTokenEl.setAttribute("tokens", licEntry.getValue().toString());

            childEl.appendChild(licTokenEl);
        }
        sessionEl.appendChild(childEl);

        return sessionEl;
    }

    /**
     * Name-based UUID from the session id bytes, so the same session id always yields the same id
     * and can be recomputed without the session object.
     */
    static String generateIdFrom(String sessionId) {
        return UUID.nameUUIDFromBytes(sessionId.getBytes()).toString();
    }

    static String generateIdFrom(HttpSession session) {
        return generateIdFrom(session.getId());
    }

    public boolean isUserType() {
        return userType;
    }

    @Override
    public String toString() {
        final StringBuilder sb;

        sb = new StringBuilder();
        sb.append("SessionDetails (");
        sb.append("id (").append(getId()).append("), ");
        sb.append("type (").append(getType()).append("), ");
        sb.append("username (").append(getUsername()).append("), ");
        sb.append("login-name (").append(getLoginName()).append("), ");
        sb.append("server (").append(getServer()).append(")");
        sb.append(")");

        return sb.toString();
    }
}
