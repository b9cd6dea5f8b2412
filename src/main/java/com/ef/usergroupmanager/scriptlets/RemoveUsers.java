/*
 * Deletes a batch of users from a namespace, given as one name per line in userNames. run filters
 * out every user who passes the 'admin-only' check, and the caller too. It then passes the
 * remaining names to removeUsers in one call. Failures are logged and rethrown as
 * EFErrorException.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.EFSuccess;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class RemoveUsers extends AbstractUserGroupManagerScriptlet {

    public RemoveUsers(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        final String currentUserName = getRequiredProperty("EF_USER");
        final String userNames       = getRequiredProperty("userNames");
        final String namespace       = getRequiredProperty("namespace");

        try {

            // Get the users to remove from the passed string
            // and select only the ones that can be removed
            final List<String> userList = new ArrayList<>(Arrays.asList(userNames.split("\\r?\\n")));
            final List<String> userApprovedList = new ArrayList<>();
            for(final String user : userList){
                // A name is kept only if both tests fail. For example, caller "ann" removing
                // "ann\nbob" sends just ["bob"], unless bob passes the 'admin-only' check.
                if(!((raldanor().checkAuthorization(user, "admin-only",
                        ScriptletEnvironment.AclAction.read,
                        ScriptletEnvironment.AclPriority.deny)) || (currentUserName.equals(user)))){

                    userApprovedList.add(user);
                }
            }

            // Remove the selected users from database
            getUserGroupManager(namespace).removeUsers(userApprovedList);
        } catch (final UGMException e) {
            getLog().error(e.getMessage());
            throw new EFErrorException("User Group Manager Error", e.getMessage());
        } catch (final UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
            getLog().error("Error initializing Users Group Manager.", e);
            throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager." + e.getMessage());
        }

        // The message echoes the raw userNames input as given.
        return new EFSuccess("User(s) (" + userNames + ") removed correctly.").toElement();
    }
}
