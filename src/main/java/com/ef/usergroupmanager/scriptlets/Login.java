/*
 * Records the logging-in user in a namespace's store when ALLOW_ALL_USERS is "true"; otherwise it
 * only reports success. run parses the optional comma-separated groupNames, adds 'admin' for users
 * who pass the 'admin-only' check and drops 'all-users'. It then hands the list, the real name and
 * the groupOverwrite flag to loginUser. isTrue reads groupOverwrite, which defaults to "false"
 * when absent.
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

public class Login extends AbstractUserGroupManagerScriptlet {

    public Login(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        final String  userName         = getRequiredProperty("EF_USER");
        final String  namespace        = getRequiredProperty("namespace");
        final String  realName         = getProperty("realName");
        final String  groupNames       = getProperty("groupNames");
        final String  allUserAccess    = getProperty("ALLOW_ALL_USERS");
        // With the default "false", isTrue returns false, so loginUser is told not to overwrite
        // unless the caller opts in.
        final boolean groupOverwrite   = isTrue(getProperty("groupOverwrite", "false"));

        try {
            // If the user can log in
            if ("true".equals(allUserAccess)){
                final List<String> groupNameList;

                // Get the group names from the passed string
                if (!EfUtils.isVoid(groupNames)){
                    // Trimming first and then splitting on commas with any spaces around them
                    // turns " a , b ,c " into ["a","b","c"]; tabs are not stripped.
                    groupNameList = new ArrayList<>(Arrays.asList(groupNames.trim().split("[ ]*,[ ]*")));
                } else {
                    groupNameList = new ArrayList<>();
                }

                // Add 'admin' group to 'groupNameList'
                // if the current user is efAdmin
                if (raldanor().checkAuthorization(userName, "admin-only",
                        ScriptletEnvironment.AclAction.read,
                        ScriptletEnvironment.AclPriority.deny)){
                    if(!groupNameList.contains("admin")){
                        groupNameList.add("admin");
                    }
                }

                // Make sure we never add the 'all-users' group
                // as it's being managed by EF
                if(groupNameList.contains("all-users")){
                    // This runs after 'admin' is added, so the two adjustments never interfere.
                    groupNameList.remove("all-users");
                }

                // When the user logs in, synchronise the requested groups,
                // passing whether the existing groups are to be overwritten
                getUserGroupManager(namespace).loginUser(userName, realName, groupNameList, groupOverwrite);
            }
        } catch (final UGMException e) {
            getLog().error(e.getMessage());
            throw new EFErrorException("User Group Manager Error", e.getMessage());
        } catch (final UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
            getLog().error("Error initializing Users Group Manager.", e);
            throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager." + e.getMessage());
        }

        // The same success element is returned whether or not the sync ran.
        return new EFSuccess("User logged in correctly.").toElement();
    }

    /**
     * Trimmed and case-insensitive: " Yes " and "ON" give true, while void values and anything
     * else, such as "1", give false.
     */
    private static boolean isTrue(final String value) {
        boolean isTrue = false;

        if (!EfUtils.isVoid(value)) {
            final String s1 = value.trim();
            isTrue = s1.equalsIgnoreCase("true") || s1.equalsIgnoreCase("yes") || s1.equalsIgnoreCase("on");
        }

        return isTrue;
    }

}
