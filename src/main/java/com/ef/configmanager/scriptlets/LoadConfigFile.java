package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.ef.configmanager.ConfigType;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

/**
 * Scriptlet class that loads a configuration file.
 *
 */
public class LoadConfigFile extends AbstractScriptlet {

    /**
     * A scriptlet is guaranteed to have a constructor having a single parameter of type {@link ScriptletEnvironment}.
     *
     * @param scriptletEnvironment {@link ScriptletEnvironment} object representing the scriptlet environment.
     */
    public LoadConfigFile(final ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * The only required interface of the scriptlet. In case of successful execution, it returns the content of
     * the configuration file, read from the global configuration or, if missing there, from the plugin.
     * If any error occurs, it throws an {@link EFErrorException}.
     */
    public final String run() throws EFErrorException {
        // Both roots are required because the file is looked up under EF_CONF_ROOT first and then
        // under EF_ROOT.
        final String efConfRoot = this.getProperty("EF_CONF_ROOT");
        final String efRoot = this.getProperty("EF_ROOT");
        final String filename = this.getProperty("filename");
        final String plugin = this.getProperty("plugin");

        if (StringUtils.isBlank(filename)) {
            throw new EFErrorException("Config Manager Error", "Missing 'filename' parameter");
        }

        if (StringUtils.isBlank(plugin)) {
            throw new EFErrorException("Config Manager Error", "Missing 'plugin' parameter");
        }

        if (StringUtils.isBlank(efConfRoot) || StringUtils.isBlank(efRoot)) {
            throw new EFErrorException("Config Manager Error", "EF_CONF_ROOT or EF_ROOT environment variables not defined");
        }

        Path globalPath = ConfigManagerUtils.buildConfigPath(ConfigType.GLOBAL, efConfRoot, plugin, filename);
        Path pluginPath = ConfigManagerUtils.buildConfigPath(ConfigType.PLUGIN, efRoot, plugin, filename);

        // Rejects a filename or plugin that resolves outside its root, such as "../x". A null path
        // skips this check.
        if ((globalPath != null && !isWithin(globalPath, efConfRoot)) || (pluginPath != null && !isWithin(pluginPath, efRoot))) {
            throw new EFErrorException("Config Manager Error", "Invalid file: " + filename + " (plugin: " + plugin + ")");
        }

        Path targetPath = null;

        // The global copy always wins. The plugin copy is used only when no global file exists,
        // and that fallback is logged as a warning.
        if (Files.exists(globalPath)) {
            targetPath = globalPath;
        }
        else if (Files.exists(pluginPath)) {
            this.getLog().warn("File not found in global configuration. Using information from " + pluginPath.toAbsolutePath());
            targetPath = pluginPath;
        }

        if (targetPath == null) {
            throw new EFErrorException("Config Manager Error", "File not found: " + filename + " (plugin: " + plugin + ")");
        }

        try {
            // Any IOException here becomes an EFErrorException. The cause goes only to the log.
            return ConfigManagerUtils.readFileIfExists(targetPath);
        }
        catch (IOException e) {
            final String message = "Error reading file: " + targetPath.toAbsolutePath();
            this.getLog().error(message, e);
            throw new EFErrorException("Config Manager Error", message);
        }
    }

    /**
     * Compares normalized absolute paths by name elements, so "/opt/conf2/a" is not within
     * "/opt/conf". Example: "/opt/conf/p/../../x" normalizes to "/opt/x", which returns false.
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
