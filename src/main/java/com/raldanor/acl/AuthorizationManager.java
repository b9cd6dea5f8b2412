package com.raldanor.acl;

import com.raldanor.timing.Traced;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Bean interface for the authorization manager. The authorization manager is in charge of applying security checks to objects and actions.
 *
 */
public interface AuthorizationManager {

    /**
     * Returns the state of the authorization manager.
     *
     * @return the XML element with the state of the authorization manager.
     */
    @Traced
    Element getAclStatus();

    /**
     * Checks if an action is authorized or not based on a login name.
     *
     * @param acl
     *            is the {@link ApplyACLInfo} instance that describes the authorization policy
     * @param login
     *            is the login to be checked
     * @param action
     *            is the action to be authorized
     * @return <code>true</code> if the login is authorized for the requested action
     */
    @Traced
    boolean check(ApplyACLInfo acl, String login, String action);

    /**
     * Checks if an action is authorized or not based on a login name.
     *
     * @param apply
     *            is the array of {@link ApplyACLInfo} instances that describe the security policy.
     * @param login
     *            is the login to be checked.
     * @param action
     *            is the action to be authorized.
     * @return <code>true</code> if the login is authorized for the requested action.
     */
    boolean check(ApplyACLInfo[] apply, String login, String action);

    /**
     * Applies the ACLs to the argument document.
     *
     * @param doc
     *            the DOM document to be authorized.
     * @param login
     *            the login to be checked.
     * @param actionId
     *            the action to be authorized.
     * @return the authorized document.
     */
    @Traced
    Document applyACL(Document doc, String login, String actionId);

    /**
     * Return the Database Server associated with the authorization manager.
     *
     * @return the ACL Database.
     */
    ACLDatabase getDatabase();

    /**
     * Shuts down the authorization manager.
     */
    void shutdown();
}
