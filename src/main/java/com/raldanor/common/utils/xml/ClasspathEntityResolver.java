/*
 * Resolves external entities such as DTDs by loading them from the classpath instead of from their
 * system ids. resolveEntity builds an InputSource only when the system id is not void. That
 * InputSource keeps the original public and system ids and wraps a stream found by the file-name
 * part of the system id.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *  This <code>EntityResolver</code> class manages the resolution for
 *  data DTD to load them from the classpath.
 */
public class ClasspathEntityResolver implements EntityResolver
{

    /* (non-Javadoc)
     * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
     */
    @Override
    public InputSource resolveEntity(final String publicId, final String systemId)
        throws SAXException, IOException
    {
        InputSource source = null;
        // When Utils.isVoid reports the systemId void, null is returned and, per SAX, the parser
        // falls back to its own resolution of the entity.
        if (!Utils.isVoid(systemId))
        {
            source = getInputSource(publicId, systemId);
        }
        return source;
    }

    private InputSource getInputSource(String publicId, String systemId)
    {
        InputSource inputSource = new InputSource(getResourceStream(systemId));
        inputSource.setPublicId(publicId);
        inputSource.setSystemId(systemId);
        return inputSource;
    }

    private InputStream getResourceStream(String systemId)
    {
        int index = systemId.lastIndexOf("/");
        if (index > 0)
        {
            systemId = systemId.substring(index + 1);
        }
        // The name is tried relative to this class's package first, then at the classpath root;
        // null is returned when neither finds it.
        InputStream inputStream = getClass().getResourceAsStream(systemId);
        if (inputStream == null)
        {
            inputStream = getClass().getResourceAsStream("/" + systemId);
        }
        return inputStream;
    }
}
