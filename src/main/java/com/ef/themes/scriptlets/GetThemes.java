/*
 * Loads the shared themes configuration from the `EF_CONF_ROOT`-based path and returns its root
 * element. It uses the same parser setup as GetAppearance, with external entities and DTD loading
 * turned off. The path does not depend on the plugin, although the base constructor still requires
 * that parameter.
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

public class GetThemes extends AbstractThemesScriptlet {

    public GetThemes(final ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
    	Element ret;
    	// Built from `EF_CONF_ROOT` plus a fixed suffix, with no containment check.
    	String xmlPath = getThemesConfFilePath();
    	try {
    		File xmlFile = new File(xmlPath);
    		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    		// no external entities or DTDs are resolved
    		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		dbFactory.setExpandEntityReferences(false);
    		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    		Document doc = dBuilder.parse(xmlFile);
    		// A document without a root element is reported as malformed.
    		if(doc.getDocumentElement() != null) {
    			ret = doc.getDocumentElement();
    		} else {
    			getLog().error("Error: " + xmlPath + " file malformed.");
    			throw new EFErrorException("Themes Error", "Error: " + xmlPath + " file malformed.");
    		}
    	} catch (SAXException | IOException | ParserConfigurationException e) {
    		// Unlike GetAppearance, the caught exception is not passed to the log, so only the
    		// path is recorded.
    		getLog().error("Error reading " + xmlPath + " file.");
    		throw new EFErrorException("Themes Error", "Error reading " + xmlPath + " file.");
    	}
        // Logged only after the file has been parsed.
        getLog().debug("Getting Themes.");
        return ret;
    }
}
