/*
 * Wraps a response so its body is gzipped only when the content type is in the compressible list.
 * getOutputStream decides on first use: for a compressible type it sets Content-Encoding to gzip
 * and returns a GZipResponseStream over the real stream; otherwise it returns the real stream.
 * getWriter builds on that same choice. While the type is compressible, every way of setting
 * Content-Length is dropped. finish, called by GZipFilter after the chain, flushes the writer and
 * ends the gzip stream, and sendError first resets the encoding to identity.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

class GZipResponseWrapper extends HttpServletResponseWrapper {

    private static final String DEFAULT_COMPRESSABLE_MIME_TYPES = "text/html,text/xml,text/css,"
            + "text/plain,text/javascript,application/javascript,application/x-javascript";

    /**
     * Property name whose comma-separated value, when set, replaces the default list.
     */
    private static final String EF_COMPRESSABLE_MIME_TYPES = "ef.compressable.mime.types";

    private static final String CONTENT_LENGTH = "Content-Length";

    private GZipResponseStream gzipResponseStream;
    private PrintWriter printWriter;

    GZipResponseWrapper(final HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        final ServletOutputStream result;
        // Once created, the gzip stream is reused, so later calls neither set the header again nor
        // wrap twice.
        if (gzipResponseStream != null) {
            result = gzipResponseStream;
        } else {
            // The content type must already be set here; a non-compressible or missing type
            // returns the plain stream, and that stream stays uncompressed.
            if (contentTypeIsCompressable()) {
                // Goes through this class's setHeader, which lets every header except
                // Content-Length pass.
                setHeader(GZipFilter.CONTENT_ENCODING, GZipFilter.GZIP);
                gzipResponseStream = new GZipResponseStream(super.getOutputStream());
                getLog().debug("set Content-Encoding header to gzip and created zip output stream");
                result = gzipResponseStream;
            } else {
                getLog().debug("returning response outputstream");
                result = super.getOutputStream();
            }
        }
        return result;
    }

    private boolean contentTypeIsCompressable() {
        String contentType = getContentType();
        if (Utils.isVoid(contentType)) {
            return false;
        }

        // Parameters are cut off before matching, so "text/html; charset=UTF-8" becomes
        // "text/html", which the default list contains. Matching is exact and case-sensitive, so
        // "Text/HTML" matches no default entry.
        if (contentType.contains(";")) {
            contentType = contentType.substring(0, contentType.indexOf(";"));
        }

        final String[] compressableMimeTypes =
                Utils.getProperty(EF_COMPRESSABLE_MIME_TYPES, DEFAULT_COMPRESSABLE_MIME_TYPES).split(",");

        for (String mimeType : compressableMimeTypes) {
            mimeType = mimeType.trim();
            if (mimeType.equals(contentType)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (printWriter == null) {
            // The writer encodes with the response's character encoding, auto-flushes on println
            // and writes through getOutputStream, so it reaches the gzip stream whenever that
            // stream is chosen.
            printWriter = new PrintWriter(new OutputStreamWriter(getOutputStream(),
                    getCharacterEncoding()), true);
        }
        return printWriter;
    }

    @Override
    public void setContentLength(final int length) {
        // A length given by the caller counts uncompressed bytes, so it is dropped for
        // compressible types.
        if (!contentTypeIsCompressable()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("setting content length (" + length + ")");
            }
            super.setContentLength(length);
        }
    }

    @Override
    public void setContentLengthLong(final long length) {
        if (!contentTypeIsCompressable()) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("setting content length (" + length + ")");
            }
            super.setContentLengthLong(length);
        }
    }

    @Override
    public void addHeader(final String name, final String value) {
        if (isValidHeader(name)) {
            super.addHeader(name, value);
        }
    }

    @Override
    public void addIntHeader(final String name, final int value) {
        if (isValidHeader(name)) {
            super.addIntHeader(name, value);
        }
    }

    @Override
    public void setHeader(final String name, final String value) {
        if (isValidHeader(name)) {
            super.setHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(final String name, final int value) {
        if (isValidHeader(name)) {
            super.setIntHeader(name, value);
        }
    }

    private boolean isValidHeader(final String name) {
        // Only Content-Length is refused, compared ignoring case, and only while the content type
        // is compressible. For example, "content-length" on a "text/css" response is dropped, but
        // any header on an "image/png" response passes.
        final boolean isValid = !contentTypeIsCompressable() || !CONTENT_LENGTH.equalsIgnoreCase(name);
        if (getLog().isDebugEnabled()) {
            getLog().debug("header (" + name + ") can be set (" + isValid + ")");
        }
        return isValid;
    }

    void finish() throws IOException {
        // The writer is flushed first so that characters it still buffers reach the gzip stream
        // before that stream is finished.
        if (printWriter != null) {
            printWriter.flush();
        }
        if (gzipResponseStream != null) {
            gzipResponseStream.finish();
        }
    }

    private void cleanUpBeforeSendError() {
        getLog().info(
                "Error occurred, resetting the content-encoding of the response to identity");
        // Replacing the gzip value with "identity" keeps the error body from being labelled as
        // compressed.
        setHeader(GZipFilter.CONTENT_ENCODING, "identity");
    }

    @Override
    public void sendError(final int sc, final String msg) throws IOException {
        cleanUpBeforeSendError();
        super.sendError(sc, msg);
    }

    @Override
    public void sendError(final int sc) throws IOException {
        // Delegates with a null message so that both overloads reset the encoding.
        sendError(sc, null);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
