package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

/**
 *  This <code>StyleSheetCacheFactory</code> class manages the 
 *  constructor and instantiation of an instance of the 
 *  <code>DefaultStylesheetCache</code> class.
 */
public class DefaultStylesheetCacheFactory implements StylesheetCacheFactory {

    /* (non-Javadoc)
     * @see com.raldanor.common.utils.xml.StylesheetCacheFactory#build(javax.xml.transform.sax.SAXTransformerFactory, com.raldanor.common.utils.sources.SourceFactory)
     */
    @Override
    public StylesheetCache build(SAXTransformerFactory transformerFactory, SourceFactory sourceFactory) {
        // The cache constructor is package-private, so callers outside the package obtain caches
        // here. Each cache gets its own ExpandResolver, which it wraps to track dependencies.
        return new DefaultStylesheetCache(transformerFactory, sourceFactory, new ExpandResolver());
    }

}
