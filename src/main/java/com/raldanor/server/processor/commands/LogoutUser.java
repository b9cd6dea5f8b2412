/*
 * Handles ef:logout elements for the user found in the environment. An element with an authority
 * attribute releases that authority through the AuthenticationManager and is removed from the
 * document. An element without one, or any element once the user has no bindings left, triggers a
 * full logout: a flag on the request and session, invalidation of an existing session, expiry of
 * every cookie the client sent, and attributes on the element reporting the outcome and the user.
 * The request, response and authentication manager are read from the environment map under fixed
 * keys.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Logout Command
 *
 */
public class LogoutUser extends AbstractCommand {

    /**
     * Logout success message
     */
    private static final String LOGOUT_SUCCEEDED = "The logout procedure has been successfully completed";


    /**
     * Logout failure message
     */
    private static final String LOGOUT_FAILED = "The logout procedure has failed";

    /**
     * EF_LOGOUT
     */
    private static final String EF_LOGOUT = "ef:logout";

    /**
     * Authority
     */
    private static final String AUTHORITY = "authority";

    /**
     * Message attribute
     */
    private static final String MSG = "msg";

    /**
     * user name
     */
    private static final String USER = "user";

    /**
     * login name
     */
    private static final String LOGIN_NAME = "login-name";

    @Override
    public Document execute(final Document document,
            Map<String, Object> environment) {
        final User user = this.getUser(environment);
        if (user != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("found user (" + user.getUsername() + ")");
            }

            final HttpServletRequest request = (HttpServletRequest) environment
                    .get("request");
            final AuthenticationManager authenticationManager = (AuthenticationManager) environment
                    .get("authentication.manager");
            // Each element is handled on its own, so several ef:logout tags can release several
            // authorities in one pass.
            for (Element logout : getTags(document, EF_LOGOUT)) {
                if (logout.hasAttribute(AUTHORITY)) {
                    final String authority = logout.getAttribute(AUTHORITY);
                    if (getLog().isDebugEnabled()) {
                        getLog()
                                .debug(
                                        "Logout - user ("
                                                + user.getUsername()
                                                + ") - authority ("
                                                + authority + ")");
                    }

                    authenticationManager.releaseAuthenticationFor(request, authority);
                    XMLUtils.removeNode(logout);
                }

                // This is evaluated after releaseAuthenticationFor, so hasNoBindings is asked once
                // this element's authority has been released. With no authority attribute the full
                // logout runs whatever the bindings are.
                if (!logout.hasAttribute(AUTHORITY)
                        || user.hasNoBindings()) {

                    request.setAttribute("LOGOUT_ALREADY_PERFORMED",
                            Boolean.TRUE);
                    // getSession(false) returns null instead of creating a session, so logging out
                    // never opens a new session just to invalidate it.
                    final HttpSession session = request.getSession(false);
                    if (session != null) {
                        // The flag is set before invalidate(), because setting an attribute on an
                        // invalidated session throws IllegalStateException.
                        session.setAttribute(
                                "LOGOUT_ALREADY_PERFORMED", Boolean.TRUE);

                        session.invalidate();
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("session invalidated");
                        }
                    }
                    final HttpServletResponse response = (HttpServletResponse) environment
                            .get("response");

                    /*
                     * Force invalidation from client side: every cookie sent
                     * by the client is expired, so the cookies tied to the
                     * invalidated session id are dropped too.
                     */
                    invalidateCookies(request, response);
                    // Success here only means that a session existed and was invalidated. With no
                    // session the element gets the failure message, even though the request flag
                    // and cookie expiry have still been applied.
                    addLogoutMessage(logout, session != null, user);
                }
            }
        } else if (getLog().isWarnEnabled()) {
            getLog().warn("user is NULL!");
        }
        return document;
    }

    /**
     * @param element
     *            log out xml node
     * @param success
     *            was logout successful?
     * @param user
     *            user needing to log out
     */
    private void addLogoutMessage(Element element, boolean success, User user) {
        element.setAttribute(MSG,
                success ? LOGOUT_SUCCEEDED : LOGOUT_FAILED);
        element.setAttribute(USER, user.getUsername());
        element.setAttribute(LOGIN_NAME, user.getLoginName());
    }

    private void invalidateCookies(final HttpServletRequest request,
            final HttpServletResponse response) {
        // getCookies returns null rather than an empty array when the request carries no cookies,
        // hence the check.
        Cookie[] invalidationCookies = request.getCookies();
        if (invalidationCookies != null) {
            for (final Cookie c : invalidationCookies) {
                dumpCookie(c);
                // A max age of 0 tells the browser to delete the cookie. The path is set because
                // cookies read from a request carry no path, and the browser only replaces a
                // stored cookie whose name and path match.
                c.setMaxAge(0);
                c.setPath("/" + Utils.getRootContext());
                response.addCookie(c);
            }
        }
    }

    private void dumpCookie(final Cookie c) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("invalidating cookie (" + c.getName() + ")");
            getLog().debug(
                    "domain(" + c.getDomain() + "), MaxAge(" + c.getMaxAge()
                            + "), path(" + c.getPath() + "), version(" + c.getVersion()
                            + ")");
        }
    }

    @Override
    public boolean requireClientSession() {
        return true;
    }

}
