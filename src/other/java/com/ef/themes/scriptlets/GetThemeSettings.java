/*
 * Loads the current theme settings from conf/current.theme.xml under the plugin's themes data
 * directory and returns the parsed root element as the scriptlet result. Parse, read and
 * parser-configuration failures are logged with their cause and rethrown as a Themes Error
 * exception that names the file.
 */
package com.ef.themes.scriptlets;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class GetThemeSettings extends AbstractThemesScriptlet {

    public GetThemeSettings(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    @Override
    public final Element run() throws EFErrorException
    {
        String xmlPath = getThemesDataDir() + "/conf/current.theme.xml";
        Element ret;

        try {
            File xmlFile = new File(xmlPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            // DOCTYPE declarations are rejected outright, so a settings file that contains one
            // fails to parse and ends in the Themes Error below. XInclude and entity-reference
            // expansion are also switched off.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);

            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlFile);

            // A parsed document without a root element is reported as malformed instead of
            // returning null to the caller.
            if (doc.getDocumentElement() == null) {
                getLog().error("Error: " + xmlPath + " file malformed.");
                throw new EFErrorException("Themes Error", xmlPath + " file malformed.");
            }

            // The document's root element is returned directly as the scriptlet result.
            ret = doc.getDocumentElement();
        } catch (SAXException | IOException | ParserConfigurationException e) {
            getLog().error("Error reading " + xmlPath + " file.", e);
            throw new EFErrorException("Themes Error", "Error reading " + xmlPath + " file.");
        }

        // Logged only after the file has been parsed successfully.
        getLog().debug("Getting Portal Appearance Settings.");

        return ret;
    }
}
