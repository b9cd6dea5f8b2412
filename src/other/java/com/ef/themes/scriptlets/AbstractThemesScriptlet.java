/*
 * Provides shared helpers for theme scriptlets: required-property lookup, paths under the data and
 * configuration roots, and plain-text file reading and writing. The plugin property is read once
 * in the constructor. The root properties are read again on every path call, and any missing one
 * raises a Themes Error exception. Subclasses pair a path helper with writeFile or getFileContent.
 */
package com.ef.themes.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public abstract class AbstractThemesScriptlet extends AbstractScriptlet {

    private final String plugin;

    protected String getPlugin() {
        return plugin;
    }

    /**
     * Construction fails with an EFErrorException when the plugin property is missing or blank, so
     * no instance exists without a plugin value.
     */
    public AbstractThemesScriptlet(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
        plugin = getRequiredProperty("plugin");
    }

    @Override
    protected final Log getLog() {
        return raldanor().getLog("themes");
    }

    /**
     * A value made only of spaces is rejected in the same way as null or empty, because the check
     * goes through isVoid.
     */
    protected final String getRequiredProperty(String key) throws EFErrorException {
        String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException("Themes Error", "Parameter (" + key + ") cannot be empty.");
        }
        return value;
    }

    /*
     * This method return the path to the plugin data directory
     */
    protected String getThemesDataDir() throws EFErrorException {
        // With EF_DATA_ROOT set to /data and the plugin set to themes, this yields
        // /data/plugins/themes/themes. The CSS, JS and message-of-the-day paths below are all
        // built on this directory.
        return getRequiredProperty("EF_DATA_ROOT") + "/plugins/" + getPlugin() + "/themes";
    }
    /*
     * This method return the path to the themes.xml configuration file of the current theme.
     */
    protected String getThemesConfFilePath() throws EFErrorException {
        // Unlike the data paths, this path is built from the configuration root and the EF_THEME
        // property and does not use the plugin property.
        return String.format(
            "%s/plugins/themes/%s/themes.xml",
            getRequiredProperty("EF_CONF_ROOT"),
            getRequiredProperty("EF_THEME")
        );
    }
    /*
     * This method return the path to the custom CSS file.
     */
    protected String getCustomCSSFilePath() throws EFErrorException {
        return getThemesDataDir() + "/css/custom.css";
    }
    /*
     * This method return the path to the custom Js file.
     */
    protected String getCustomJsFilePath() throws EFErrorException {
        return getThemesDataDir() + "/js/custom.js";
    }

    protected String getMOTDFilePath() throws EFErrorException {
        return getThemesDataDir() + "/conf/motd.txt";
    }


    protected void writeFile(String filePath, String fileContent) throws EFErrorException {
        try {
            getLog().debug(String.format("Writing %s content: %s", filePath, fileContent));
            // Uses the platform default charset. Files.write with no options creates the file or
            // truncates an existing one, so the old content is replaced entirely.
            Files.write(Paths.get(filePath),fileContent.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            getLog().error("Error writing " + filePath + " file.");
            throw new EFErrorException("Themes Error", "Error writing " + filePath + " file.");
        }
        getLog().debug(filePath + " file updated correctly.");
    }

    protected Element getFileContent(String filePath) throws FileNotFoundException, IOException {

        getLog().debug("Retrieving file content from " + filePath);

        File fileToRead = new File(filePath);

        if (!fileToRead.exists() || !fileToRead.isFile()) {
            getLog().warn("File not found: " + filePath);
            throw new FileNotFoundException(
                "File " + filePath + " does not exist or has wrong permissions."
            );
        }

        // Lines are rejoined with the platform line separator, so a trailing newline in the file
        // is dropped and line endings become the local ones.
        String content = Files.readAllLines(Paths.get(fileToRead.toURI()))
                                .stream()
                                .collect(Collectors.joining(System.lineSeparator()));


        getLog().debug("File content is: " + content);

        // The text is handed back wrapped in an EFSuccess element rather than as a raw string.
        Element ret = new EFSuccess(content).toElement();

        return ret;
    }
}
