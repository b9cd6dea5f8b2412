/*
 * Resolves MIME types by file extension, using a map loaded once from an XML file and deferring to
 * a parent FileNameMap for anything it does not list. Maps chain through the public constructor,
 * which takes another MimeTypeXmlFileNameMap as parent. wrap turns any plain FileNameMap into the
 * root of such a chain. A lookup therefore walks from the newest file towards the plain map and
 * stops at the first one that knows the extension.
 */
package com.raldanor.server;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.net.FileNameMap;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A file name map reading extension to MIME type pairs from an XML file, asking its parent for the
 * extensions the file does not list. The file uses the web.xml form:
 *
 * <pre>
 * &lt;mime-types&gt;
 *   &lt;mime-mapping&gt;
 *     &lt;extension&gt;xml&lt;/extension&gt;
 *     &lt;mime-type&gt;text/xml&lt;/mime-type&gt;
 *   &lt;/mime-mapping&gt;
 * &lt;/mime-types&gt;
 * </pre>
 *
 * A missing file lists nothing. Extensions are matched ignoring case.
 */
class MimeTypeXmlFileNameMap implements FileNameMap {

    /**
     * Keys are lower-cased extensions without the dot. The map is filled only during construction
     * and only read afterwards.
     */
    private final Map<String, String> types = new HashMap<String, String>();
    private final FileNameMap parent;

    /**
     * @param xml
     *            the mime types file, read once here
     * @param parent
     *            the map asked for the extensions the file does not list
     */
    MimeTypeXmlFileNameMap(final File xml, final MimeTypeXmlFileNameMap parent) {
        // The cast selects the private constructor, which stores the parent. The file is loaded
        // only when it is an existing regular file, so a missing path or a directory adds no
        // mappings.
        this((FileNameMap) parent);
        if (xml.isFile()) {
            load(xml);
        }
    }

    private MimeTypeXmlFileNameMap(final FileNameMap parent) {
        this.parent = parent;
    }

    /**
     * Wraps a plain file name map, so it can be the parent of a mime types file.
     */
    static MimeTypeXmlFileNameMap wrap(final FileNameMap fileNameMap) {
        return new MimeTypeXmlFileNameMap(fileNameMap);
    }

    private void load(final File xml) {
        try {
            // Any parse or read failure is logged and not thrown, so construction always succeeds.
            // The map then answers the extensions it could not read from its parent.
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
            final NodeList mappings = document.getElementsByTagName("mime-mapping");
            for (int i = 0; i < mappings.getLength(); i++) {
                final Element mapping = (Element) mappings.item(i);
                final String extension = text(mapping, "extension");
                final String mimeType = text(mapping, "mime-type");
                // A mapping without an extension or a mime-type, or whose text is blank, is
                // skipped. A repeated extension keeps the last mapping, since put overwrites.
                if (!extension.isEmpty() && !mimeType.isEmpty()) {
                    types.put(extension.toLowerCase(), mimeType);
                }
            }
            getLog().debug("loaded (" + types.size() + ") mime types from (" + xml + ")");
        } catch (final Exception e) {
            getLog().error("Unable to read mime types from (" + xml + ")", e);
        }
    }

    /**
     * Returns the trimmed text of the first matching descendant, or an empty string when there is
     * none, so load can test isEmpty without a null check.
     */
    private static String text(final Element parent, final String tag) {
        final NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    @Override
    public String getContentTypeFor(final String fileName) {
        // For example, report.Final.XML takes the text after the last dot, xml, and looks it up
        // lower-cased. A name with no dot, or an extension not listed, goes to the parent. A name
        // ending in a dot looks up the empty key, which load never stores.
        final int dot = fileName.lastIndexOf('.');
        final String type = dot >= 0 ? types.get(fileName.substring(dot + 1).toLowerCase()) : null;
        return type != null ? type : parent.getContentTypeFor(fileName);
    }

    /**
     * The logger is fetched on each call instead of being held in a field.
     */
    private static Log getLog() {
        return LogFactory.getLog(MimeTypeXmlFileNameMap.class);
    }
}
