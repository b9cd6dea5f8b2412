/*
 * Base class for servlets that work on XML documents. It obtains the document cache, parser and
 * transformer through locate on each call. It loads a document by taking a clone from the cache
 * and then publishing that clone and its path both as request attributes and on the current
 * context. Subclasses call getDocumentFromRequest before transforming, so later code and error
 * handling can find the document under "ef.current.dom".
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class XmlServlet extends ConfiguredServlet {

	//
	// instance methods
	//
	
	protected DocumentCache createDocumentCache() {
		// Each call performs a fresh lookup, and nothing is cached in the servlet.
		return locate(DocumentCache.class);
	}

	protected DocParser createDocParser() {
		return locate(DocParser.class);
	}

	protected DocTransformer createDocTransformer() {
		return locate(DocTransformer.class);
	}

	/**
	 * Performs the following:
	 * <ul>
	 * <li>retrieves a clone of the Document from the document cache.</li>
	 * <li>registers the Document in the request and in the current context.</li>
	 * </ul>
	 * @param file
	 *            the file where the Document is persisted
	 * @return the Document
	 * @throws SAXException 
	 * @throws java.io.IOException
	 * @throws DocumentCreateException 
	 */
	protected Document getDocumentFromRequest(HttpServletRequest request, String file) throws SAXException, IOException, DocumentCreateException 
	{
		Document document  = createDocumentCache().getDocumentClone(file);
		// Registration happens even when the cache returns null, so the given path is still
		// published alongside it.
		registerDOM(request, document, file);
		return document;
	}

	/** Stores document and its path as request attributes
	 * and in the current context. */
	protected void registerDOM(HttpServletRequest request, Document document, String path) {
		request.setAttribute("ef.current.dom", document);
		request.setAttribute("ef.current.dom.path", path);
		ContextUtils.getContext().setDom(document);
		ContextUtils.getContext().setDomPath(path);
	}

}
