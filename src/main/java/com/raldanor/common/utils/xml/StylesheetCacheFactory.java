/*
 * Builds a StylesheetCache from a caller-supplied SAX transformer factory and SourceFactory.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

public interface StylesheetCacheFactory {
    public StylesheetCache build(final SAXTransformerFactory factory, final SourceFactory sourceFactory);
}
