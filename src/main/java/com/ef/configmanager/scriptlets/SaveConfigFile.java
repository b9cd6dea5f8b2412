package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.ef.configmanager.ConfigType;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Scriptlet class that saves configuration file data.
 *
 */
public class SaveConfigFile extends AbstractScriptlet {
    
    /**
     * A scriptlet is guaranteed to have a constructor having a single parameter of type {@link ScriptletEnvironment}.
     *
     * @param scriptletEnvironment {@link ScriptletEnvironment} object representing the scriptlet environment.
     */
    public SaveConfigFile(final ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * The only required interface of the scriptlet. In case of successful execution, it must return a valid string representing the status of
     * the configuration file save operation. If any error occurs, it throws an {@link EFErrorException}.
     */
    public final String run() throws EFErrorException {
        return this.toJson();
    }

    /**
     * Returns a JSON with the status of the configuration file save operation (saved or skipped).
     *
     * @return The save status as JSON string representation.
     *
     * @throws EFErrorException Thrown if any error occurs. It contains the error message.
     */
    public String toJson() throws EFErrorException {
        final String efConfRoot = this.getProperty("EF_CONF_ROOT");
        final String filename = this.getProperty("filename");
        final String plugin = this.getProperty("plugin");
        // Only a null content means skip. An empty string is written as given.
        final String content = this.getProperty("content");

        if (StringUtils.isBlank(filename)) {
            throw new EFErrorException("Config Manager Error", "Missing 'filename' parameter");
        }

        if (StringUtils.isBlank(plugin)) {
            throw new EFErrorException("Config Manager Error", "Missing 'plugin' parameter");
        }

        // Only EF_CONF_ROOT is needed, because this scriptlet writes only the global copy.
        if (StringUtils.isBlank(efConfRoot)) {
            throw new EFErrorException("Config Manager Error", "EF_CONF_ROOT environment variable not defined");
        }

        final Path targetPath = ConfigManagerUtils.buildConfigPath(ConfigType.GLOBAL, efConfRoot, plugin, filename);
        // A null path is an error here. There is no plugin-side fallback.
        if (targetPath == null) {
            final String message = "Error retrieving file: " + filename + " for plugin " + plugin;
            this.getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }

        // Rejects a filename or plugin that resolves outside EF_CONF_ROOT, such as "../x".
        if (!isWithin(targetPath, efConfRoot)) {
            final String message = "Invalid file: " + filename + " for plugin " + plugin;
            this.getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }

        JSONObject result = new JSONObject();

        if (content != null) {
            this.getLog().debug("Saving file to: " + targetPath);
            // Content is written exactly as received, with no newline normalization.
            ConfigManagerUtils.writeFile(targetPath, content, this.getLog());

            result.put("status", "saved");
            result.put("filename", filename);
            result.put("path", targetPath.toAbsolutePath().toString());
        }
        else {
            this.getLog().debug("No content provided, skipping save operation for: " + targetPath);
            // "skipped" keeps the filename but has no path, so the caller can tell it apart from
            // "saved".
            result.put("status", "skipped");
            result.put("reason", "No content provided");
            result.put("filename", filename);
        }

        return result.toString(2);
    }

    /**
     * Compares by name elements after normalizing. Example: "/etc/ef/p/../../x" becomes "/etc/x",
     * which is outside "/etc/ef".
     */
    private static boolean isWithin(final Path path, final String baseFolder) {
        final Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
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
