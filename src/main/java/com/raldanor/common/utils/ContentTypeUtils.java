/*
 * Holds the media type strings for plain text, XML, XHTML, HTML and raw bytes as constants; the
 * private constructor prevents instances.
 */
package com.raldanor.common.utils;

public final class ContentTypeUtils {
    public static final String TEXT_MEDIA_TYPE = "text/plain";
    public static final String XML_MEDIA_TYPE = "text/xml";
    public static final String XHTML_MEDIA_TYPE = "application/xhtml+xml";
        public static final String HTML_MEDIA_TYPE = "text/html";
        public static final String OCTETSTREAM_MEDIA_TYPE = "application/octet-stream";
        
        private ContentTypeUtils(){};
}
