package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

/**
 * Fixed implementation of {@link StylesheetCacheFactory} interface. It build
 * instances of {@link DefaultStylesheetCache} using {@link SourceFactory} and
 * {@link FixedExpandResolver} as {@code URIResolver}
 * 
 */
public class FixedStylesheetCacheFactory implements StylesheetCacheFactory {

    /**
     * {@inheritDoc}
     */
    public StylesheetCache build(final SAXTransformerFactory transformerFactory, final SourceFactory sourceFactory) {
        // Each cache gets its own FixedExpandResolver, so its stylesheets can only import or
        // include resources reached through jar URLs.
        return new DefaultStylesheetCache(transformerFactory, sourceFactory, new FixedExpandResolver());
    }
}
