/*
 * Moves several users from one group selection to another in a namespace. run treats oldGroups,
 * the users' previous common groups, and newGroups, the chosen groups, as comma-separated sets. It
 * removes each user from the groups that were dropped, then adds all users to the newly chosen
 * groups. For each user, 'admin' is kept out of the removals if the user passes the 'admin-only'
 * check or is the caller, and 'all-users' is never added. Removal runs before addition, and a
 * fresh UserGroupManager is built for every store call.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class SetUsersToCommonGroups extends AbstractUserGroupManagerScriptlet {

    public SetUsersToCommonGroups(final ScriptletEnvironment raldanor) {
            super(raldanor);
    }

    public final Element run() throws EFErrorException {
        final String currentUserName = getRequiredProperty("EF_USER");
        final String users           = getRequiredProperty("userNames");
        final String oldGroups       = getProperty("oldGroups");
        final String newGroups       = getProperty("newGroups");
        final String namespace       = getRequiredProperty("namespace");

        try {
            // Split the selected user names, one per line
            final List<String> userNames = new ArrayList<>(Arrays.asList(users.split("\\r?\\n")));

            // Set groups names from selected user(s)
            final Set<String> oldGroupNames;
            if(!EfUtils.isVoid(oldGroups)){
                // The set collapses duplicates in the comma list. Entries are not trimmed, so "a,
                // b" holds "a" and " b".
                oldGroupNames = new HashSet<>(Arrays.asList(oldGroups.split(",")));
            } else {
                oldGroupNames = new HashSet<>();
            }

            // Set groups names from selection
            final Set<String> newGroupNames;
            if(!EfUtils.isVoid(newGroups)){
                newGroupNames = new HashSet<>(Arrays.asList(newGroups.split(",")));
            } else {
                newGroupNames = new HashSet<>();
            }
            // Manage the removal of the current common and non-common groups
            final Set<String> removeGroupNames = new HashSet<>(oldGroupNames);
            // Groups dropped from the selection: old {a,b,admin} and new {b,c} give {a,admin}.
            removeGroupNames.removeAll(newGroupNames);

            for (String userName: userNames) {

                // Each user gets a copy, so protecting 'admin' for one user doesn't change the
                // removals for the next.
                final Set<String> removeGroupNamesTmp = new HashSet<>(removeGroupNames);

                // Keep 'admin' out of the groups to remove
                // if the user is efAdmin
                if(raldanor().checkAuthorization(userName, "admin-only",
                        ScriptletEnvironment.AclAction.read,
                        ScriptletEnvironment.AclPriority.deny)){
                    if(removeGroupNamesTmp.contains("admin")){
                        removeGroupNamesTmp.remove("admin");
                    }
                }

                // Keep 'admin' out of the groups to remove
                // if the user is the current user
                if (currentUserName.equals(userName)) {
                    if(removeGroupNamesTmp.contains("admin")){
                        removeGroupNamesTmp.remove("admin");
                    }
                }

                // Remove user from groups only if groups is not empty.
                // Skip this if no groups are removed.
                if(!removeGroupNames.isEmpty()){
                    getUserGroupManager(namespace).removeUserFromGroups(userName, new ArrayList<>(removeGroupNamesTmp));
                }
            }

            // Manage addition of non existing common groups
            final Set<String> addGroupNames = new HashSet<>(newGroupNames);

            // Avoid adding 'all-users' as it's managed by EF
            addGroupNames.remove("all-users");
            // Only groups not already common are added: new {b,c} against old {a,b,admin} gives
            // {c}.
            addGroupNames.removeAll(oldGroupNames);

            // Add users to specified groups only if groups are not empty.
            // In case groups are empty, skip the step.
            if(!addGroupNames.isEmpty()){
                // One batch call adds every listed user, including the caller, to each new group.
                getUserGroupManager(namespace).addUsersToGroups(userNames, new ArrayList<>(addGroupNames));
            }

        } catch (final UGMException e) {
            getLog().error(e.getMessage());
            throw new EFErrorException("User Group Manager Error", e.getMessage());
        } catch (final UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
            getLog().error("Error initializing Users Group Manager.", e);
            throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager." + e.getMessage());
        }

        // Success is returned even when neither step made a call, for example when oldGroups and
        // newGroups are equal.
        return new EFSuccess("Groups modified for the selected Users").toElement();
    }

}
