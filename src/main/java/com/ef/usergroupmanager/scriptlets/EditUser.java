/*
 * Replaces a user's real name and group list in one namespace. run reads the caller (EF_USER), the
 * target user, an optional new real name, comma-separated groups and the namespace. It then
 * adjusts the list before a single editUser call: 'admin' is forced in when the target passes the
 * 'admin-only' check or edits their own entry, and 'all-users' is dropped. Store and setup
 * failures are logged and rethrown as EFErrorException; success returns an EFSuccess element.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.EfUtils;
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

public class EditUser extends AbstractUserGroupManagerScriptlet {

    public EditUser(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        final String currentUserName    = getRequiredProperty("EF_USER");
        final String userName           = getRequiredProperty("userName");
        final String newRealName        = getProperty("newRealName");
        final String newGroups          = getProperty("newGroups");
        final String namespace          = getRequiredProperty("namespace");

        try {
            final List<String> newGroupNames;

            // Get the group names from the passed string
            if (!EfUtils.isVoid(newGroups)){
                // Splits only on commas with no trimming, so "a, b" yields "a" and " b". The
                // ArrayList copy is needed because Arrays.asList is fixed-size and 'admin' may be
                // added below.
                newGroupNames = new ArrayList<>(Arrays.asList(newGroups.split(",")));
            } else {
                newGroupNames = new ArrayList<>();
            }

            // Add 'admin' group to 'newGroupNames'
            // if the edited user is efAdmin
            if (raldanor().checkAuthorization(userName, "admin-only",
                    ScriptletEnvironment.AclAction.read,
                    ScriptletEnvironment.AclPriority.deny)){
                // The contains check keeps 'admin' from appearing twice, so "admin,dev" still
                // sends two entries.
                if(!newGroupNames.contains("admin")){
                    newGroupNames.add("admin");
                }
            }

            // Add 'admin' group to 'newGroupNames'
            // if the user is modifying their own groups
            if (currentUserName.equals(userName)) {
                // A user editing their own entry always keeps 'admin' in the list sent to
                // editUser.
                if(!newGroupNames.contains("admin")){
                    newGroupNames.add("admin");
                }
            }

            // Make sure we never remove the 'all-users' group
            // from the user groups as this group is managed by EF
            if(newGroupNames.contains("all-users")){
                newGroupNames.remove("all-users");
            }

            // Edit the user with the new groups
            getUserGroupManager(namespace).editUser(userName, newRealName, newGroupNames);

        } catch (final UGMException e) {
            getLog().error(e.getMessage());
            // The store's message is passed through unchanged so the caller sees its own reason.
            throw new EFErrorException("User Group Manager Error", e.getMessage());
        } catch (final UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
            getLog().error("Error initializing Users Group Manager.", e);
            // Initialisation, configuration and authorisation failures share one message, with the
            // cause's message appended straight after the period.
            throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager." + e.getMessage());
        }

        return new EFSuccess("User '" + userName + "' modified correctly.").toElement();
    }

}
