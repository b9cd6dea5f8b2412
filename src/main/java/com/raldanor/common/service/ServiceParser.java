/*
 * Parses an already-loaded SDF document together with its source file.
 */
package com.raldanor.common.service;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public interface ServiceParser {
	void parse(final File file, final Document document) throws IOException, SAXException;
}
