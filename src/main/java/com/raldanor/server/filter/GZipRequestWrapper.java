/*
 * Makes the body of a gzip request readable uncompressed. getInputStream builds a single
 * ServletInputStream over a GZIPInputStream on the container stream on its first call and returns
 * that same instance afterwards. getReader decodes that same stream. End of data is tracked on the
 * uncompressed side, while readiness and listener calls go to the compressed stream.
 */
package com.raldanor.server.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Serves the body of a gzip encoded request uncompressed.
 */
class GZipRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Null until the first getInputStream call. Keeping it preserves the inflater state, because a
     * second GZIPInputStream would start in the middle of the body.
     */
    private ServletInputStream inputStream;

    GZipRequestWrapper(final HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            final ServletInputStream compressed = super.getInputStream();
            // GZIPInputStream reads the gzip header in its constructor, so this blocks on the
            // first body bytes and throws if they are not gzip.
            final GZIPInputStream gzip = new GZIPInputStream(compressed);
            inputStream = new ServletInputStream() {

                private boolean finished;

                @Override
                public int read() throws IOException {
                    final int b = gzip.read();
                    // Set again on every read, so it becomes true only when the inflater reports
                    // the end.
                    finished = b == -1;
                    return b;
                }

                @Override
                public int read(final byte[] b, final int off, final int len) throws IOException {
                    final int read = gzip.read(b, off, len);
                    finished = read == -1;
                    return read;
                }

                @Override
                public void close() throws IOException {
                    gzip.close();
                }

                @Override
                public boolean isFinished() {
                    return finished;
                }

                @Override
                public boolean isReady() {
                    return compressed.isReady();
                }

                @Override
                public void setReadListener(final ReadListener readListener) {
                    // The listener is registered on the container's compressed stream.
                    compressed.setReadListener(readListener);
                }
            };
        }
        return inputStream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // ISO-8859-1 is the servlet default when the request names no encoding.
        final String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "ISO-8859-1"));
    }
}
