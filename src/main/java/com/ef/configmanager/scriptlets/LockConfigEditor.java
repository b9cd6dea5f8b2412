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
 * Scriptlet class that locks the configuration editor for the current user.
 *
 */
public class LockConfigEditor extends AbstractScriptlet {
    
    /**
     * A scriptlet is guaranteed to have a constructor having a single parameter of type {@link ScriptletEnvironment}.
     *
     * @param scriptletEnvironment {@link ScriptletEnvironment} object representing the scriptlet environment.
     */
    public LockConfigEditor(final ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * The only required interface of the scriptlet. In case of successful execution, it must return a valid string.
     * If any error occurs, it throws an {@link EFErrorException}.
     */
    public final String run() throws EFErrorException {
        return this.toJson();
    }

   /**
     * Locks the editor for the current user.
     *
     * @return The result.
     *
     * @throws EFErrorException Thrown if any error occurs. It contains the error message.
     */
    public String toJson() throws EFErrorException {
        final String editorId = this.getProperty("editorId");
        final String efDataRoot = this.getProperty("EF_DATA_ROOT");
        // Boolean.parseBoolean returns true only for "true" in any case. A missing property gives
        // false, so forcing the lock must be requested explicitly.
        final boolean force = Boolean.parseBoolean(this.getProperty("force"));

        if (StringUtils.isBlank(editorId)) {
            throw new EFErrorException("Config Manager Error", "Missing 'editorId' parameter");
        }

        if (StringUtils.isBlank(efDataRoot)) {
            throw new EFErrorException("Config Manager Error", "EF_DATA_ROOT environment variable not defined");
        }

        // Built the same way as in UnlockConfigEditor, so both scriptlets act on the same lock
        // folder.
        LockManager lockManager = new LockManager(LockManager.getDefaultLockFolder(efDataRoot, "config-manager"), this.getLog());

        try {
            // A lock held by someone else is a normal false result. Only an IOException is turned
            // into an error.
            boolean success = lockManager.lock(this.getUser(), editorId, force);

            JSONObject result = new JSONObject();
            result.put("success", success);
            if (success) {
                result.put("message", "Configuration editor locked correctly.");
            }
            else {
                // Read after the failed attempt. The owner goes into both the message and the
                // "owner" field.
                String owner = lockManager.getLockOwner();
                result.put("message", String.format("Configuration editor cannot be locked. Already locked by %s.", owner));
                result.put("owner", owner);
            }

            return result.toString(2);
        }
        catch(IOException e) {
            // IO details are logged only. The caller gets a generic message.
            this.getLog().error(String.format("Configuration editor: Unable to lock. Details: %s", e.getMessage()));
            throw new EFErrorException("Config Manager Error", "Unable to lock configuration editor.");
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
