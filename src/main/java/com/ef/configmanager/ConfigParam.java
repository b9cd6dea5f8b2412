/*
 * Holds one config parameter as parsed from a file, with a global and a plugin slot for its value
 * and its source file, chosen by ConfigType. The uid is built once in the constructor from plugin,
 * file and name through buildParamUid. Since plugin and configFile have no setters, the uid stays
 * in step with them. parseConfig fills in comments and rawText after construction, and reads
 * rawText back to count how many lines a match used.
 */
package com.ef.configmanager;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

// Holds parameter metadata, comments and the global/plugin values and files
public class ConfigParam {
    private String plugin;
    private String configFile;
    private final String name;               // final since never changes
    private String uid;
    private String valueGlobal;
    private String valuePlugin;
    private java.io.File fileGlobal;
    private java.io.File filePlugin;
    private List<String> comments;
    private boolean isCommented;
    private String rawText;                  // Original config line text (preserves format)

    /**
     * The comments list is kept as passed, not copied. Both values start as empty strings, so
     * getValue returns "" rather than null until setValue is called.
     */
    public ConfigParam(String plugin, String configFile, String name, List<String> comments, boolean isCommented) {
        this.plugin = plugin;
        this.configFile = configFile;
        this.name = name;
        this.uid = ConfigManagerUtils.buildParamUid(plugin, configFile, name);
        this.isCommented = isCommented;
        this.comments = comments;
        this.valueGlobal = "";
        this.valuePlugin = "";
    }

    // setters
    public void setValue(ConfigType type, String value) {
        // Any type other than GLOBAL, null included, selects the plugin slot; getValue, setFile,
        // getFile and getFilePath use the same split.
        if (ConfigType.GLOBAL.equals(type)) {
            this.valueGlobal = value;
        } else {
            this.valuePlugin = value;
        }
    }

    // getters
    public String getValue(ConfigType type) {
        if (ConfigType.GLOBAL.equals(type)) {
            return this.valueGlobal;
        } else {
            return this.valuePlugin;
        }
    }

    // setters
    public void setFile(ConfigType type, java.io.File file) {
        if (ConfigType.GLOBAL.equals(type)) {
            this.fileGlobal = file;
        } else {
            this.filePlugin = file;
        }
    }

    // getters
    public java.io.File getFile(ConfigType type) {
        if (ConfigType.GLOBAL.equals(type)) {
            return this.fileGlobal;
        } else {
            return this.filePlugin;
        }
    }

    public String getFilePath(ConfigType type) {
        if (ConfigType.GLOBAL.equals(type)) {
            // Gives an empty string, not null, when no file has been set for that type.
            return this.fileGlobal != null ? this.fileGlobal.getAbsolutePath() : "";
        } else {
            return this.filePlugin != null ? this.filePlugin.getAbsolutePath() : "";
        }
    }

    // Getter for effective value (global takes precedence)
    public String getEffectiveValue() {
        // An empty global value falls back to the plugin value: global "" with plugin "8080" gives
        // "8080", while global "9090" gives "9090" whatever the plugin value is.
        return StringUtils.isNotEmpty(this.valueGlobal) ? this.valueGlobal : (this.valuePlugin != null ? this.valuePlugin : "");
    }

    public String getPlugin() { return plugin; }
    public String getConfigFile() { return configFile; }
    public String getName() { return name; }
    public String getUid() { return uid; }

    public void setComments(List<String> comments) { this.comments = comments; }
    public List<String> getComments() { return comments; }

    public void setCommented(boolean isCommented) { this.isCommented = isCommented; }
    public boolean isCommented() { return isCommented; }

    // Sets the original raw text of the parameter from the config file.
    public void setRawText(String rawText) {
        // parseConfig splits this on newlines to skip the lines a multi-line quoted value used, so
        // it must hold the exact matched text.
        this.rawText = rawText;
    }

    // Returns the original raw text of the parameter from the config file
    public String getRawText() {
        return this.rawText;
    }
}
