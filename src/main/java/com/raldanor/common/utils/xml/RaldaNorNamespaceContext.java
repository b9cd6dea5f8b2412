package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * 
 * This is the implementation of a NamespaceContext, used to handle the namespace introduced by RaldaNor <br>
 * All unknown prefixes are mapped to null.
 * 
 * 
 */
public class RaldaNorNamespaceContext implements NamespaceContext {

	private final Log log;
	private static final String EF_PREFIX = "ef";

	public RaldaNorNamespaceContext(Log use_log) {
		log = use_log;
	}

	/**
	 * This method is called by XPath. It is not expected to be called by the client directly.
	 */
	public String getNamespaceURI(String prefix) {
		if (log.isDebugEnabled())
			log.debug("prefix (" + prefix + ")");

		String namespaceURI = null;
		// Null or void prefixes fall through to null, as does every prefix other than "ef".
		if (!Utils.isVoid(prefix)) {
			// only EF namespace is recognized:
			if (prefix.equals(EF_PREFIX)) {
				namespaceURI = "http://www.raldanor.com/2000/RaldaNor";
			}
		}

		return namespaceURI;
	}

	/**
	 * This method is called by XPath. It is not expected to be called by the client directly.
	 */
	public String getPrefix(String namespace) {
		if (log.isDebugEnabled())
			log.debug("namespace (" + namespace + ")");
		// Reverse lookup is not supported: every namespace, including the EF one, yields no
		// prefix.
		return null;
	}

	/**
	 * This method is called by XPath. It is not expected to be called by the client directly.
	 */
	public Iterator<String> getPrefixes(String namespace) {
		if (log.isDebugEnabled())
			log.debug("namespace (" + namespace + ")");
		// An empty iterator rather than null, so XPath can loop over it without a null check.
		return Collections.<String>emptyList().iterator();
	}

}
