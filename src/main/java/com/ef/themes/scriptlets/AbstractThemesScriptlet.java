/*
 * Base class for theme scriptlets that requires a non-empty "plugin" parameter at construction, so
 * subclasses fail before run if it is absent. It derives the plugin's appearance directory, the
 * shared themes configuration path and the CSS folder from the `EF_DATA_ROOT` and `EF_CONF_ROOT`
 * properties. It also writes files and logs to the "themes" log.
 */
package com.ef.themes.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class AbstractThemesScriptlet extends AbstractScriptlet {

    private static final String THEMES_CONF_FILE = "/plugins/themes/nice-jump/themes.xml";
    private static final String THEMES_CSS_FOLDER = "/plugins/themes/WEBAPP/nice-jump/css/themes/";
    
    private final String plugin;

    protected String getPlugin() {
        return plugin;
    }

    public AbstractThemesScriptlet(final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);

        // Read once in the constructor; every later path built from it uses this value.
        this.plugin = getRequiredProperty("plugin");
    }

    protected final Log getLog() {
        return raldanor().getLog("themes");
    }

    /**
     * Any value that `EfUtils.isVoid` rejects raises an EFErrorException that names the parameter.
     */
    protected final String getRequiredProperty(final String key) throws EFErrorException {
        String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException("Themes Error", "Parameter (" + key + ") cannot be empty.");
        }

        return value;
    }
    
    protected String getAppearanceDir() throws EFErrorException {
    	String pluginsDir = getRequiredProperty("EF_DATA_ROOT") + "/plugins/";
    	String appearanceDir = pluginsDir + getPlugin() + "/themes";
    	// Normalizing resolves "..", so with data root "/d" and plugin "../etc" the directory
    	// becomes "/d/etc/themes", which is not under "/d/plugins" and is rejected.
    	Path base = Paths.get(pluginsDir).toAbsolutePath().normalize();
    	Path dir = Paths.get(appearanceDir).toAbsolutePath().normalize();
    	if (!dir.startsWith(base)) {
    		throw new EFErrorException("Themes Error", "Parameter (plugin) is not a valid plugin name.");
    	}
    	// Returns the unnormalized string, which passed the containment check above.
    	return appearanceDir;
    }
    
    protected String getThemesConfFilePath() throws EFErrorException {
    	// Unlike the appearance directory, these paths do not involve the plugin and are not
    	// checked.
    	return getProperty("EF_CONF_ROOT") + THEMES_CONF_FILE;
    }
    
    protected String getThemesCssPath() throws EFErrorException {
    	return getProperty("EF_DATA_ROOT") + THEMES_CSS_FOLDER;
    }
    
    protected void writeFile(final String filePath, final String fileContent) throws EFErrorException {
    	try {
			// Creates the file or replaces its contents, encoding text with the default charset.
			Files.write(Paths.get(filePath), fileContent.getBytes(Charset.defaultCharset()));
		} catch (IOException e) {
			// Only the path is logged, and the caller receives a generic message without the
			// IOException as cause.
			getLog().error("Error udpating " + filePath + " file.");
			throw new EFErrorException("Themes Error", "Error saving Portal Appearance settings.");
		}
    	getLog().debug(filePath + " file updated correctly.");
    }
}
