/*
 * Resolves external entities for the parser. A system id is expanded with Utils.expand, then made
 * absolute by SystemIDResolver, against the referring document's base URI when one is given. It is
 * returned as a new input source that carries the public id. The two-argument form delegates to
 * the EntityResolver2 form with no name and no base URI.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;

import org.apache.xml.utils.SystemIDResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Default entity resolver of {@link JAXPParser}: the system id of an external entity (or of an
 * included document) is expanded (e.g. <code>${EF_ROOT}/lib/x.dtd</code>) and made absolute
 * against the base of the document that refers to it. An input source is returned for every
 * non-void system id, so a document cache wrapping this resolver knows each dependency.
 */
public class JAXPEntityResolver implements EntityResolver2 {

    @Override
    public InputSource getExternalSubset(final String name, final String baseURI) throws SAXException, IOException {
        // no external subset is added to documents that lack one
        return null;
    }

    @Override
    public InputSource resolveEntity(final String name, final String publicId, final String baseURI, final String systemId)
        throws SAXException, IOException {
        // A void system ID returns null, so the parser falls back to its own default resolution.
        if (Utils.isVoid(systemId)) {
            return null;
        }

        final String expanded = Utils.expand(systemId);
        String absolute;
        try {
            // Without a base URI, as for the two-argument form, the id is made absolute on its
            // own; with one, x.dtd referred to from file:/a/doc.xml becomes file:/a/x.dtd.
            absolute = Utils.isVoid(baseURI) ? SystemIDResolver.getAbsoluteURI(expanded)
                                             : SystemIDResolver.getAbsoluteURI(expanded, baseURI);
        } catch (final javax.xml.transform.TransformerException te) {
            // A resolution failure becomes a SAXException, which stops the parse, with the
            // original id in the message.
            throw new SAXException("Unable to resolve system ID (" + systemId + ")", te);
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("resolved entity (" + systemId + ") as (" + absolute + ")");
        }
        // Only the URI is set, not a stream, so the parser opens the resource itself.
        final InputSource inputSource = new InputSource(absolute);
        inputSource.setPublicId(publicId);
        return inputSource;
    }

    @Override
    public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException, IOException {
        return resolveEntity(null, publicId, null, systemId);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
