/*
 * Sends every written byte through a GZIPOutputStream layered on the container's stream. Writes
 * and flush go to the compressor, while readiness and listener calls go straight to the container
 * stream. close first finishes the gzip data, then closes the container stream.
 */
package com.raldanor.server.filter;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Compresses everything written to it into the wrapped response stream. finish() writes the gzip
 * trailer, leaving the response stream open for the container.
 */
class GZipResponseStream extends ServletOutputStream {

    private final ServletOutputStream output;
    private final GZIPOutputStream gzip;

    GZipResponseStream(final ServletOutputStream output) throws IOException {
        this.output = output;
        // GZIPOutputStream writes the gzip header in its constructor, so the header is on its way
        // as soon as this object exists.
        this.gzip = new GZIPOutputStream(output);
    }

    @Override
    public void write(final int b) throws IOException {
        gzip.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        gzip.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        gzip.flush();
    }

    void finish() throws IOException {
        gzip.finish();
        // Pushes the trailer on from the container stream's buffer.
        output.flush();
    }

    @Override
    public void close() throws IOException {
        finish();
        output.close();
    }

    @Override
    public boolean isReady() {
        return output.isReady();
    }

    @Override
    public void setWriteListener(final WriteListener writeListener) {
        output.setWriteListener(writeListener);
    }
}
