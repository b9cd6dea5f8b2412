/*
 * Adapts a javax.xml.transform URIResolver to the SAX EntityResolver2 interface. Each lookup
 * passes the system id and base URI to the URIResolver and converts the returned Source into an
 * InputSource. No external subset is ever supplied.
 */
package com.raldanor.xml

import java.io.IOException
import javax.xml.transform.Source
import javax.xml.transform.TransformerException
import javax.xml.transform.URIResolver
import javax.xml.transform.sax.SAXSource
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

class ResolverAdapter(private val itsResolver: URIResolver) : EntityResolver2 {
	override fun getExternalSubset(name: String, baseURI: String?): InputSource? {
		return null
	}

	@Throws(SAXException::class, IOException::class)
	override fun resolveEntity(
		name: String?, publicId: String?, baseURI: String?, systemId: String?
	): InputSource? {
		try {
			// A null from the URIResolver, or a Source that SAXSource cannot convert, returns null
			// and lets the parser resolve the entity itself. Only the failed conversion is logged.
			val source = itsResolver.resolve(systemId, baseURI) ?: return null
			val inputSource = sourceToInputSource(source)
			if (inputSource == null) {
				resolverLog.warn { "Could not convert <$source> to InputSource" }
			}
			return inputSource
		} catch (e: TransformerException) {
			// An IOException or SAXException cause is rethrown as it is, and any other cause is
			// wrapped in a new SAXException.
			val cause = e.cause
			if (cause is SAXException) {
				throw cause
			}
			if (cause is IOException) {
				throw cause
			}
			throw SAXException(e)
		}
	}

	private fun sourceToInputSource(source: Source): InputSource? {
		return SAXSource.sourceToInputSource(source)
	}

	@Throws(SAXException::class, IOException::class)
	override fun resolveEntity(publicId: String?, systemId: String): InputSource? {
		// This form has no entity name or base URI, so both are passed as null.
		return resolveEntity(null, publicId, null, systemId)
	}
}
