package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.ef.lock.LockManager;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Scriptlet class that unlocks the configuration editor for the current user.
 *
 */
public class UnlockConfigEditor extends AbstractScriptlet {
    
    /**
     * A scriptlet is guaranteed to have a constructor having a single parameter of type {@link ScriptletEnvironment}.
     *
     * @param scriptletEnvironment {@link ScriptletEnvironment} object representing the scriptlet environment.
     */
    public UnlockConfigEditor(final ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * The only required interface of the scriptlet. In case of successful execution, it must return a valid string representing the result. 
     * If any error occurs, it throws an {@link EFErrorException}.
     */
    public final String run() throws EFErrorException {
        return this.toJson();
    }

   /**
     * Method to unlock the editor for the user.
     *
     * @return The result.
     *
     * @throws EFErrorException Thrown if any error occurs. It contains the error message.
     */
    public String toJson() throws EFErrorException {
        final String editorId = this.getProperty("editorId");
        final String efDataRoot = this.getProperty("EF_DATA_ROOT");

        if (StringUtils.isBlank(editorId)) {
            throw new EFErrorException("Config Manager Error", "Missing 'editorId' parameter");
        }

        if (StringUtils.isBlank(efDataRoot)) {
            throw new EFErrorException("Config Manager Error", "EF_DATA_ROOT environment variable not defined");
        }

        // Same lock folder as LockConfigEditor, so this releases the lock taken there.
        LockManager lockManager = new LockManager(LockManager.getDefaultLockFolder(efDataRoot, "config-manager"), this.getLog());

        try {
            // No force option exists here. A false result leaves the lock with its current holder.
            boolean success = lockManager.unlock(this.getUser(), editorId);

            JSONObject result = new JSONObject();
            result.put("success", success);
            if (success) {
                result.put("message", "Configuration editor unlocked correctly.");
            }
            else {
                // Every false result is reported as a lock held by another administrator. No owner
                // is returned.
                result.put("message", "Configuration editor cannot be unlocked. It is locked by another administrator.");
            }

            return result.toString(2);
        }
        catch(IOException e) {
            // IO details are logged only. The caller gets a generic message.
            this.getLog().error(String.format("Configuration editor: Unable to unlock. Details: %s", e.getMessage()));
            throw new EFErrorException("Config Manager Error", "Unable to unlock configuration editor.");
        }
    }

    /**
     * Returns the {@link Log} object for the current plugin.
     *
     * @return The {@link Log}.
     */
    private Log getLog() {
        return this.raldanor().getLog(ConfigManagerUtils.getPluginName());
    }
}
