package com.raldanor.common.utils.xml;

import org.w3c.dom.Document;

/**
 * 
 * This interface abstract the access to the {@link org.w3c.dom.Document} cache:
 * cached objects are typically read only or clonable.<br>
 * 
 */
public interface DocumentCache {
	/**
	 * @param xslStylesheet
	 *            The xls file name to load.
	 * @return The {@link org.w3c.dom.Document} object obtained from the doc.
	 * @throws DocumentCreateException
	 *             if doc has some problem in construction
	 */
	Document getDocument(String xslStylesheet) throws DocumentCreateException;

	/**
	 * @param xslStylesheet
	 *            A stylesheet name
	 * @return A cloned {@link org.w3c.dom.Document} of the cached id
	 * @throws DocumentCreateException
	 *             if doc has some problem in construction
	 */
	Document getDocumentClone(String xslStylesheet) throws DocumentCreateException;

}
