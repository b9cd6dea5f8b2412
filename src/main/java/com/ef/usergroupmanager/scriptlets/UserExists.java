/*
 * Finds which of several namespaces holds a given user, searching a comma-separated namespaces
 * list in order. The first namespace whose store returns a non-null user ends the search. That
 * match becomes ef:result/ugm:users/ugm:user, with only the userName and nameSpace attributes. If
 * no namespace has the user, an EFErrorException with "User not found." is thrown instead of
 * returning an empty result.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.XMLUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserExists extends AbstractUserGroupManagerScriptlet {

    public UserExists(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        final String namespaces = getRequiredProperty("namespaces");
        final String username  = getRequiredProperty("userName");

        final Document outputDoc = XMLUtils.emptyDocument();

        final Element resultEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:result");
        outputDoc.appendChild(resultEl);

        final Element usersEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:users");
        resultEl.appendChild(usersEl);

        try {
            String namespace;
            // Entries are trimmed and blank ones skipped, so "ns1, ,ns2" checks ns1 and then ns2.
            for(final String ns: namespaces.split(",")) {
                namespace = ns.trim();

                if (namespace.isEmpty()) {
                    continue;
                }

                // A new manager is built for each namespace, and each one reads the database
                // settings again.
                final User user = getUserGroupManager(namespace).getUser(username);

                if(user!=null){
                    final Element userEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:user");
                    usersEl.appendChild(userEl);
                    userEl.setAttribute("userName", user.getUserName());
                    userEl.setAttribute("nameSpace", user.getNameSpace());
                    // Returning here skips the remaining namespaces, so later matches are never
                    // reported.
                    return resultEl;
                }
            }

            // Reached when every entry was blank or no store had the user; for example, namespaces
            // "," lands here without any lookup.
            final String message = "User not found.";
            getLog().error(message);
            throw new EFErrorException("User Group Manager Error", message);

        } catch (final DOMException ex) {
            getLog().error(String.format("Error getting User (%s)", username), ex);
            throw new EFErrorException("User Group Manager Error", String.format("Error getting User (%s): %s", username, ex.getMessage()));
        } catch (final UGMException e) {
            // Unlike the other scriptlets, this passes the exception to the log as well, so its
            // stack trace is kept.
            getLog().error(e.getMessage(), e);
            throw new EFErrorException("User Group Manager Error", e.getMessage());
        } catch (final UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
            getLog().error("Error initializing User Group Manager.", e);
            throw new EFErrorException("User Group Manager Error", String.format("Error initializing User Group Manager: %s", e.getMessage()));
        }
    }

}
