package com.raldanor.common.utils.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * This the interface to abstract XML documents load operations. It
 * uses JAXP to read any type of documents (files, URLs, etc.).
 * 
 */
public interface DocParser {

	/**
	 * Set a {@code EntityResolver} that, depending on the concrete
	 * implementation of this interface, is used to resolve user definitions
	 * (i.e. systemId, publicId, etc.).
	 * 
	 * @param entityResolver
	 *            the entity resolver.
	 */
	void setEntityResolver(EntityResolver2 entityResolver);

	/**
	 * Get the {@code EnityResolver} used in this {@code DocParser} instance.
	 * 
	 * @return the used EnityResolver.
	 */
	EntityResolver2 getEntityResolver();

	/**
	 * Parses the <code>InputSource</code> (defined in any standard JAXP mean,
	 * i.e. a <code>File</code>, a <code>InputStream</code>, a
	 * <code>Reader</code>), returning the <code>Document</code> built.
	 * <p>
	 * 
	 * @param inputSource
	 *            the <code>InputSource</code> can be of one of the type
	 *            supported by JAXP (i.e. it can be a <code>InputStream</code>.
	 *            a <code>Reader</code> or a <code>URI</code> as specified)
	 * @return the document that was parsed
	 * @throws SAXException
	 *             in case of content of file is not a XML
	 * @throws IOException
	 *             in cace of IO errors
	 */
	Document parse(InputSource inputSource) throws SAXException, IOException;

	/**
	 * Return an empty DOM document
	 * 
	 * @return an empty DOM document
	 */
	Document newDocument();

}
