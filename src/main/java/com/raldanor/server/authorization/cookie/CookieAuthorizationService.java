/*
 * Holds the outcome of a cookie login check, fixed entirely in the constructor by whether a user
 * was supplied. A null user records the error message of the given NoAuthReason with code 1; a
 * user sets code 0 and marks success. getDocument turns that flag into a small XML reply holding a
 * grant or deny element. init does nothing, because all state is already set.
 */
package com.raldanor.server.authorization.cookie;

import com.raldanor.common.User;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The <code>CookieAuthorizationService</code>
 *
 */
@SuppressWarnings("serial")
public final class CookieAuthorizationService extends AbstractAuthorizationService {

    /**
     * The <code>NoAuthReason</code> enumerator
     */
    public enum NoAuthReason {
        stolen {
            @Override
            String getErrorMessage() {
                return "The authentication process failed, the cookie has been stolen.\n This means that somebody else login to your account.";
            }
        },
        attack {
            @Override
            String getErrorMessage() {
                return "The authentication process failed, the cookie is invalid.\n This means you are trying to force login, your action will be reported to admin.";
            }
        },
        expired {
            @Override
            String getErrorMessage() {
                return "The authentication process failed, the cookie is expired.\n This means you are trying to authenticate with an expired cookie.";
            }
        },
        /**
         * CookieAuthority passes none only together with a real user, so this message appears only
         * if another caller pairs none with a null user.
         */
        none {
            @Override
            String getErrorMessage() {
                return "The authentication process failed.";
            }
        };
 
        /**
         * Package-private, so only code in this package can read the messages.
         */
        abstract String getErrorMessage();
    }
    
    /**
     * The auth succes
     */
    private boolean authSuccess = false;
    
    /**
     * The default auth grant
     */
    private static final String AUTH_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                           "<ef:auth xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n" +
                                           "<ef:result>\n" +
                                           "%s\n" +
                                           "</ef:result>\n" +
                                           "</ef:auth>";
    
    /**
     * The <code>CookieAuthorizationService</code> constructor.
     * 
     * @param user
     *          the user
     * @param noAuthReason
     *          the reason to block the service
     * @param authority
     *          the authority that creates this <code>AuthorizationService</code>
     *          object
     */
    public CookieAuthorizationService(User user, NoAuthReason noAuthReason, String authority) {
        super(authority);
        // Whether the user is null is the only thing that decides denial; the reason is used just
        // for the message.
        if (user == null) {
            addErrorMessage(noAuthReason.getErrorMessage(), (this + " user is null"));
            setCode(1);
            authSuccess = false;
        }
        else {
            setCode(0);
            setUser(user);
            // This flag is the only input getDocument uses to choose between grant and deny.
            authSuccess = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.authorization.AbstractAuthorizationService#init(java.lang.String,
     * javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void init(String uri, HttpServletRequest request) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.authorization.AbstractAuthorizationService#createDefaultLogin()
     */
    @Override
    protected String createDefaultLogin() {
        return "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.authorization.AbstractAuthorizationService#createDefaultBin()
     */
    @Override
    protected String createDefaultBin() {
        return "";
    }
    
    /**
     * Helper method
     * 
     * @param grant
     *          the authentication result grant value
     * @return the auth XML string
     */
    static String autenticationResult(boolean grant) {
        // For example, true puts "<ef:grant />" between the ef:result tags of AUTH_XML, and false
        // puts "<ef:deny />" there.
        return (String.format(AUTH_XML, (grant ? ("<ef:grant />") : ("<ef:deny />"))));
    }
    
    /* (non-Javadoc)
     * @see com.raldanor.server.authorization.AuthorizationService#getDocument()
     */
    @Override
    public Document getDocument() {
        try {
            // The XML is built and parsed again on every call; no document is cached.
            return getParser().parse(new InputSource(new StringReader(autenticationResult(authSuccess))));
        } catch (Exception e) {
            getLog().error("The authentication process failed.", e);
        }
        // If parsing fails, the caller gets an empty document with no root element, not a deny.
        return getParser().newDocument();
    }
}
