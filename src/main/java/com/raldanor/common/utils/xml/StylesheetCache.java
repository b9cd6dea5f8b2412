/*
 * Declares how to obtain an XSLT Transformer or a SAX TransformerHandler for a stylesheet Source;
 * StylesheetCacheFactory builds instances of it.
 */
package com.raldanor.common.utils.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.TransformerHandler;

public interface StylesheetCache {
    public Transformer getTransformer(final Source source) throws TransformerException;

    public TransformerHandler getTransformerHandler(final Source source) throws TransformerException;
}
