package com.raldanor.server.webservices;

import com.raldanor.common.User;
import com.raldanor.common.messagebus.Message;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.messagebus.MessageReceiver;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.sessions.HttpSessionChangeMessage;
import com.raldanor.server.utils.ServerUtils;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Registry of web-service sessions keyed by "JSESSIONID=<id>". Entries are dropped when the
 * message bus reports a session as destroyed.
 */
public class ActiveSessions {

    public static final String SESSION_ATTRIBUTE_WS_SESSION = "ws.session";
    private static final String SESSION_ATTRIBUTE_TIMEOUT = "ws.session.timeout";
    private static final String COOKIE_NAME = "JSESSIONID";
    private static final String UPLOAD_SERVLET_URL = "/upload";

    /**
     * Guarded by this. checkSession reads it without locking and is only called from synchronized
     * methods.
     */
    private final Map<String, HttpSession> sessions = new HashMap<String, HttpSession>();

    ActiveSessions(final MessageBus messageBus) {
	messageBus.registerReceiver(HttpSessionChangeMessage.class, new MessageReceiver() {
	    @Override
	    public void receive(final Message message) {
		final HttpSessionChangeMessage msg = (HttpSessionChangeMessage) message;
		getLog().debug("Received message (" + msg + ")");
		// Only DESTROYED removes an entry; other change types are ignored.
		if (msg.getChangeType() == HttpSessionChangeMessage.ChangeType.DESTROYED) {
		    remove(msg.getSession());
		}
	    }
	});
    }

    private Log getLog() {
	return LogFactory.getLog(getClass());
    }

    private synchronized void add(final HttpSession session) {
	// Flags the HTTP session so it is recognisable as a web-service session.
	session.setAttribute(SESSION_ATTRIBUTE_WS_SESSION, true);
	sessions.put(getSessionID(session), session);
	if (getLog().isDebugEnabled()) {
	    getLog().debug("Session (" + session.getId() + ") has been added");
	}
    }

    private synchronized void remove(final HttpSession session) {
	sessions.remove(getSessionID(session));
	if (getLog().isDebugEnabled()) {
	    getLog().debug("Session (" + session.getId() + ") has been invalidated");
	}
    }

    synchronized HttpSession getSession(final String sessionID) {
	return sessions.get(sessionID);
    }

    Session createSession(final WSHttpServletRequestWrapper request) {
	final HttpSession session = request.getSession();
	add(session);
	return new Session(getSessionID(session), getUploadURL(request));
    }

    String getUploadURL(final HttpServletRequest request) {
	try {
	    final StringBuffer url = ServerUtils.getRootContextUrl(request);
	    url.append(UPLOAD_SERVLET_URL);
	    return url.toString();
	} catch (final MalformedURLException e) {
	    // If the absolute root URL cannot be built, a context-relative path is returned.
	    return UPLOAD_SERVLET_URL;
	}
    }

    /**
     * The caller must hold the lock on this.
     */
    private void checkSession(final String sessionID) throws InvalidSession {
	if (!sessions.containsKey(sessionID)) {
	    throw new InvalidSession("Session ID '" + sessionID + "' is NOT valid. "
		    + "The Session might be expired or has been invalidated", sessionID);
	}
    }

    /**
     * Reset the {@link HttpSession} timeout.
     * 
     * @param sessionID
     *            (string) session identifier of the client
     * @throws InvalidSession
     *             if the specified Session is expired or has been invalidated
     */
    synchronized void refreshSessionTimeout(final String sessionID) throws InvalidSession {
	checkSession(sessionID);
	refreshSessionTimeout(getSession(sessionID));
    }

    /**
     * Reset the HttpSession timeout. Invalid sessions are ignored.
     * 
     * @param session
     *            (HttpSession) the client HttpSession
     */
    void refreshSessionTimeout(final HttpSession session) {
	try {

	    // The max inactive interval counts from the last access, so the time already idle is added
	    // back. For example, 30 s idle plus an 1800 s timeout gives 1830, which lands expiry 1800
	    // s from now.
	    final int timeout = getLastAccessedTimeDelta(session) + getTimeout(session);
	    session.setMaxInactiveInterval(timeout);
	    getLog().debug(
		    "Session: " + getSessionID(session) + " - New timeout: " + timeout + " seconds");
	} catch (final InvalidSession expired) {
	    // session no longer valid: nothing to refresh
	}
    }

    /**
     * Obtains the last session accessed time in milliseconds to the current
     * time (in milliseconds) difference in seconds In this way we give back as
     * "extra" the waiting time spent by the client in order to guarantee that a
     * consistent timeout according with the server is set
     * 
     * @param session
     *            (HttpSession) the client HttpSession
     * @return the difference in seconds
     * @throws InvalidSession
     *             if the specified Session is expired or has been invalidated
     */
    private int getLastAccessedTimeDelta(final HttpSession session) throws InvalidSession {
	checkIsValid(session);
	// Integer division truncates, so 2.9 s idle counts as 2.
	return (int) ((System.currentTimeMillis() - session.getLastAccessedTime()) / 1000);
    }

    /**
     * Dummy method to invoke a generic HttpSession method in order to check if
     * an HttpSession is valid or not
     * 
     * @param session
     *            (HttpSession) the client HttpSession
     * @throws InvalidSession
     *             if the specified Session is expired or has been invalidated
     */
    private void checkIsValid(final HttpSession session) throws InvalidSession {
	try {
	    // The Servlet API throws IllegalStateException from getAttribute on an invalidated
	    // session, which is what makes this probe work.
	    session.getAttribute(SESSION_ATTRIBUTE_TIMEOUT);
	} catch (final IllegalStateException e) {
	    final String sessionID = getSessionID(session);
	    throw new InvalidSession("Session ID '" + sessionID + "' is NOT valid. "
		    + "The Session might be expired or has been invalidated", sessionID);
	}
    }

    /**
     * Obtains the session timeout As first attempt uses the ws.session.timeout
     * global property. In case of failure, uses the original timeout
     * configured on the server for the HttpSession
     * 
     * @param session
     *            (HttpSession) the client HttpSession
     * @return the timeout to set
     * @throws InvalidSession
     *             if the specified Session is expired or has been invalidated
     */
    private int getTimeout(final HttpSession session) throws InvalidSession {
	try {
	    // The global property wins. An unset or non-numeric value throws NumberFormatException
	    // here and falls back to the per-session value.
	    return Integer.valueOf(Utils.getProperty("ws.session.timeout"));
	} catch (final NumberFormatException nfe) {
	    getLog().warn("wrong ws.session.timeout value", nfe);
	    return getTimeoutAsInteger(session);
	}
    }

    /**
     * Checks the session timeout as integer stored in the "ws.session.timeout"
     * session attribute
     * 
     * @param session
     *            (HttpSession) the client HttpSession
     * @return the timeout to set
     * @throws InvalidSession
     *             if the specified Session is expired or has been invalidated
     */
    private int getTimeoutAsInteger(final HttpSession session) throws InvalidSession {
	checkIsValid(session);
	// The first call stores the server's original interval, so later refreshes, which change the
	// max inactive interval, still start from the original rather than an inflated value.
	Integer timeout = (Integer) session.getAttribute(SESSION_ATTRIBUTE_TIMEOUT);
	if (timeout == null) {
	    timeout = session.getMaxInactiveInterval();
	    session.setAttribute(SESSION_ATTRIBUTE_TIMEOUT, timeout);
	    getLog().debug(
		    "Session " + getSessionID(session) + " Initial timeout: " + timeout);
	}
	return timeout;
    }

    /**
     * Check if the EF session is authenticated for a specific authority
     * 
     * @param sessionID
     *            (string) session identifier of the client
     * @param authorityID
     *            (string) the authority ID to check
     * @return true if the user, specified in the EF session, is authenticated
     *         for the specified authority, false otherwise.
     * @throws InvalidSession
     *             if the specified Session is expired or has been invalidated
     */
    synchronized boolean isAuthenticated(final String sessionID, final String authorityID)
	    throws InvalidSession {
	// This also validates the ID and throws InvalidSession for unknown sessions; the lock is
	// re-entrant.
	refreshSessionTimeout(sessionID);
	final HttpSession httpSession = getSession(sessionID);
	final User user = (User) httpSession.getAttribute("user");
	// A session with no user is treated as not authenticated.
	return (user != null) ? user.isAuthenticated(authorityID) : false;
    }

    private String getSessionID(final HttpSession session) {
	return COOKIE_NAME + "=" + session.getId();
    }

}
