package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.ef.lock.LockManager;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Scriptlet that checks whether a specific configuration editor instance is locked.
 * <p>
 * This scriptlet performs the following operations:
 * </p>
 * <ul>
 *   <li>Validates that EF_DATA_ROOT is defined</li>
 *   <li>Checks the lock status for a specific editor ID</li>
 *   <li>Returns whether the editor is currently locked and, if known, the lock owner</li>
 * </ul>
 *
 */
public class IsConfigEditorLocked extends AbstractScriptlet {

    /**
     * Constructor.
     *
     * @param scriptletEnvironment
     *            the scriptlet environment
     */
    public IsConfigEditorLocked(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * Checks whether the specified configuration editor instance is locked and returns the result.
     *
     * @return JSON string with the lock status
     * @throws EFErrorException if EF_DATA_ROOT is not defined
     */
    public final String run()
            throws EFErrorException {
        return toJson();
    }

    /**
     * Checks whether the specified configuration editor instance is locked.
     *
     * @return JSON string with the "locked" flag and, if present, the "owner"
     */
    public String toJson()
            throws EFErrorException {
        String editorId = getProperty("editorId");
        String efDataRoot = getProperty("EF_DATA_ROOT");

        // Only EF_DATA_ROOT is required here.
        if (StringUtils.isBlank(efDataRoot)) {
            throw new EFErrorException("Config Manager Error", "EF_DATA_ROOT environment variable not defined");
        }

        // Lock state is looked up in the config-manager lock folder under EF_DATA_ROOT.
        LockManager locker = new LockManager(LockManager.getDefaultLockFolder(efDataRoot, "config-manager"), getLog());
        // The check is made on behalf of the current user; editorId is passed on without a blank
        // check.
        boolean isLocked = locker.isLocked(getUser(), editorId);
        // Read from the same LockManager right after isLocked.
        String owner = locker.getLockOwner();
        JSONObject result = new JSONObject();
        result.put("locked", isLocked);
        // The owner is omitted when blank, so a missing key means no owner is known, whatever the
        // locked flag says.
        if (StringUtils.isNotBlank(owner)) {
            result.put("owner", owner);
        }
        return result.toString(2);
    }

    /**
     * Gets the log instance for this scriptlet.
     *
     * @return the log instance
     */
    private Log getLog() {
        return raldanor().getLog(ConfigManagerUtils.getPluginName());
    }
}
