package com.raldanor.server.services.multipart;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for the parsers. It checks the declared length against the limit before any body byte is
 * read, tracks the one file part that may still be open, and looks up cid.* request attributes.
 */
abstract class AbstractPartParser implements PartParser {

    /*
     * Constant strings for dealing with cid parameters:
     *
     * "cid.name" is a parameter containing the name of the field parameter.
     * "cid.filename" is a parameter containing the filename of the uploaded file.
     */
    private static final String CID_FILENAME = "cid.filename";
    private static final String CID_NAME     = "cid.name";

    private final HttpServletRequest request;

    AbstractPartParser(final HttpServletRequest request, final long maxSize) throws IOException {
        if (request == null) { throw new IllegalArgumentException("Null request"); }
        // Both checks run before the content length is read, so a null request or a limit of 0 or
        // less never reaches the request.
        if (maxSize <= 0l) { throw new IllegalArgumentException("Size must be greater than zero"); }

        // Only the declared content length is compared here, before the body stream is touched. A
        // request over maxSize fails at construction with IOException.
        final long length = ServerUtils.getContentLength(request);
        if (length > maxSize) { throw new IOException(String.format("Posted content length of %d bytes exceeds limit of %d bytes", length, maxSize)); }

        this.request = request;

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("maxSize '%d'", maxSize));
        }
    }

    // ------------------------------------------------------- accessor methods

    protected HttpServletRequest request() {
        return request;
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    // ------------------------------------------------------- protected methods

    // ------ file part helper methods ------

    private FilePart lastFilePart;

    protected void setLastFilePart(final FilePart lastFilePart) {
        this.lastFilePart = lastFilePart;
    }

    protected FilePart lastFilePart() {
        return lastFilePart;
    }

    /**
     * This forces a client to skip the previous part's input stream and ready
     * for the next header of the following part
     *
     * @throws IOException
     * @throws TruncatedPartException
     */
    protected void closeLastPart() throws TruncatedPartException, IOException {
        // Only the last file part handed out is closed. It is then cleared, so a second call, or a
        // call before any part, does nothing.
        if (lastFilePart() != null) {
            lastFilePart().getInputStream().close();
            setLastFilePart(null);
            getLog().debug("closed pending file part");
        }
    }

    // ------ attribute extraction methods ------

    /**
     * Convenience method to return the "cid.name" of the posted data.
     */
    protected String extractCidName(final String key) {
        return extractAttribute(request(), CID_NAME, key);
    }

    protected String extractCidFilename(final String key) {
        return extractAttribute(request(), CID_FILENAME, key);
    }

    // ------ request helper methods ------

    protected String extractAttribute(final HttpServletRequest request, final String id, final String key) {
        // The attribute key is id, a dot, then key. For example, id "cid.name" and key "abc" give
        // "cid.name.abc". A null id becomes "null" through String.valueOf.
        final String myKey = new StringBuilder(String.valueOf(id)).append(".").append(key).toString();
        Object object = request.getAttribute(myKey);
        // A missing attribute comes back as "", never null, so callers test it with isVoid rather
        // than against null.
        if (object == null) {
            object = "";
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("'%s' is associated to '%s'", key, object));
        }

        return object.toString();
    }

}
