/*
 * Shared base for the user group manager scriptlets: it reads request properties, builds paths and
 * reaches the user group store. Each subclass's run uses getRequiredProperty for its mandatory
 * inputs, so a missing value fails with an EFErrorException before any store work starts.
 * getUserGroupManager reads the database settings again on every call and hands them to
 * UserGroupManagerFactory.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.log.Log;
import com.quaronia.usergroupmanager.UserGroupManager;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;

import java.util.List;

public abstract class AbstractUserGroupManagerScriptlet extends AbstractScriptlet {

    /**
     * Built from EF_ROOT: with EF_ROOT "/opt/ef" and namespace "ugm" it gives
     * "/opt/ef/plugins/ugm/WEBAPP/ugm.admin.xml".
     */
    protected String getAgentXMLPath(final String namespace) throws EFErrorException {
        return getRequiredProperty("EF_ROOT") + "/plugins/" + namespace + "/WEBAPP/" + namespace + ".admin.xml";
    }

    /**
     * Context-relative form: EF_ROOT_CONTEXT "ef" and namespace "ugm" give
     * "/ef/ugm/ugm.admin.xml".
     */
    protected String getAgentSdfPath(final String namespace) throws EFErrorException {
        return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/" + namespace + "/" + namespace + ".admin.xml";
    }

    public AbstractUserGroupManagerScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    protected Log getLog() {
        return raldanor().getLog("user-group-manager");
    }

    /**
     * Final, so subclasses can't loosen the check; the key name is logged before the throw so it
     * reaches the log as well as the caller.
     */
    protected final String getRequiredProperty(final String key) throws EFErrorException {
        final String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            getLog().error("Parameter (" + key + ") cannot be empty.");
            throw new EFErrorException("User Group Manager Error", "Parameter (" + key + ") cannot be empty.");
        }
        return value;
    }

    /**
     * The separator goes only between items: ["a","b","c"] with "," gives "a,b,c", one item gives
     * itself, and an empty list gives "".
     */
    protected final String strJoin(final List<String> stringArray, final String separator) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < stringArray.size(); i++) {
            if (i > 0) {
                stringBuilder.append(separator);
            }
            stringBuilder.append(stringArray.get(i));
        }
        return stringBuilder.toString();
    }

    /**
     * The URL, user and password arguments are evaluated in that order before the factory runs, so
     * a missing setting fails first.
     */
    protected UserGroupManager getUserGroupManager(final String namespace) throws MissingConfigurationException, UnauthorizedOperationException {
        return UserGroupManagerFactory.createUserGroupManager(namespace, getDbUrl(), getDbUsername(), getDbPassword());
    }

    protected String getDbUrl() throws MissingConfigurationException, UnauthorizedOperationException {
        return raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_URL);
    }

    protected String getDbUsername() throws MissingConfigurationException, UnauthorizedOperationException {
        return raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_NAME);
    }

    protected String getDbPassword() throws MissingConfigurationException, UnauthorizedOperationException {
        return raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_PASSWORD);
    }
}
