/*
 * Looks up one user in a namespace and returns it as XML: an ef:result root holding ugm:users with
 * a single ugm:user child. run builds the document skeleton first, then fetches the user through
 * getUserGroupManager and copies its fields into attributes. It also adds the derived isAdmin and
 * isEFAdmin flags. A missing user, DOM errors and store setup failures all end as a logged
 * EFErrorException, so the caller never receives an empty users element.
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

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetUser extends AbstractUserGroupManagerScriptlet {

    public GetUser(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        final String namespace = getRequiredProperty("namespace");
        final String userName  = getRequiredProperty("userName");

        // The skeleton is built outside the try, so a failure here is not wrapped by the catches
        // below.
        final Document outputDoc = XMLUtils.emptyDocument();

        final Element resultEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:result");
        outputDoc.appendChild(resultEl);

        final Element usersEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:users");
        resultEl.appendChild(usersEl);

        try {
            final User user = getUserGroupManager(namespace).getUser(userName);

            if(user==null){
                // Thrown inside the try, so the UGMException catch below logs it and rethrows an
                // EFErrorException carrying "User not found.".
                throw new UGMException("User not found.");
            }

            final Element userEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:user");
            usersEl.appendChild(userEl);
            userEl.setAttribute("userName", user.getUserName());
            userEl.setAttribute("realName", user.getRealName());
            userEl.setAttribute("nameSpace", user.getNameSpace());
            userEl.setAttribute("lastLoginTime", user.getLastLoginTime());
            userEl.setAttribute("creationTime", user.getCreationTime());
            // Groups are flattened with strJoin, so ["admin","dev"] becomes "admin,dev" and no
            // groups give "".
            userEl.setAttribute("groups", strJoin(user.getGroups(), ","));
            // String concatenation turns the boolean into "true" or "false".
            userEl.setAttribute("isAdmin", "" + checkAdmin(user.getUserName(), user.getGroups()));
            userEl.setAttribute("isEFAdmin", "" + checkEFAdmin(user.getUserName()));

        } catch (final DOMException ex) {
            getLog().error("Error getting User (" + userName + ")", ex);
            throw new EFErrorException("User Group Manager Error", "Error getting User (" + userName + ")" + ex.getMessage());
        } catch (final UGMException e) {
            getLog().error(e.getMessage());
            throw new EFErrorException("User Group Manager Error", e.getMessage());
        } catch (final UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
            getLog().error("Error initializing User Group Manager.", e);
            throw new EFErrorException("User Group Manager Error", "Error initializing User Group Manager." + e.getMessage());
        }

        // The root element is returned, not the Document; its owner document still holds the whole
        // tree.
        return resultEl;
    }

    /**
     * Method to check if a User is Admin
     */
    private boolean checkAdmin(final String userName, final List<String> groups){
        // True when the user passes the 'admin-only' check or lists 'admin' among its groups. The
        // check runs first, so groups.contains is skipped for such users.
        return checkEFAdmin(userName) || groups.contains("admin");
    }

    /**
     * Method to check if the specified user is efAdmin
     */
    private boolean checkEFAdmin(final String userName){
        // Asks the environment about the looked-up user, not the caller: a read on 'admin-only'
        // with deny priority.
        return raldanor().checkAuthorization(userName, "admin-only",
                ScriptletEnvironment.AclAction.read,
                ScriptletEnvironment.AclPriority.deny);
    }
}
