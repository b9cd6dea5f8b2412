package com.raldanor.server.services.multipart;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * An input stream which reads and returns up to a predefined number of bytes,
 * and which returns an end-of file after those bytes have been read.
 */

class LimitedServletInputStream extends ServletInputStream {

    /**
     * The input stream from which to read the HTTP
     * request body.
     */
    private final ServletInputStream servletInputStream;

    /**
     * The limit.
     */
    private final long               totalExpected;

    /**
     * The total amount read so far.
     */
    private long                     totalRead = 0;

    /**
     * The limit must be positive. A limit of 0 is rejected rather than giving a stream that is
     * empty from the start.
     */
    LimitedServletInputStream(final ServletInputStream servletInputStream, final long totalExpected) {
        if (servletInputStream == null) { throw new IllegalArgumentException("Null stream"); }
        if (totalExpected <= 0) { throw new IllegalArgumentException("Byte limit must be greater then zero"); }

        this.servletInputStream = servletInputStream;
        this.totalExpected = totalExpected;
    }

    /**
     * Read the next byte of data from the input stream.
     * @return the next byte of data, or -1 if the end of the
     * stream is reached.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public int read() throws IOException {
        // Once the limit is reached, -1 is returned without touching the underlying stream. Bytes
        // past the limit stay unread.
        if (totalRead >= totalExpected) { return -1; }
        final int result = servletInputStream.read();
        if (result != -1) {
            totalRead++;
        }
        return result;
    }

    /**
     * Read bytes from the input stream.
     * @param b    The buffer into which the data is read.
     * @param off The start offset of the data.
     * @param len The maximum number of bytes to read.
     * @return The actual number of bytes read, or
     * -1 if the end of the stream is reached.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final long left = totalExpected - totalRead;
        if (left <= 0) { return -1; }

        // The request is clamped to the bytes left. For example, a limit of 100 with 90 already
        // read and len 4096 asks for 10. The minimum never exceeds len, so the int cast cannot
        // overflow.
        final int result = servletInputStream.read(b, off, (int) Math.min(left, len));
        // A result of 0 or -1 leaves the count unchanged.
        if (result > 0) {
            totalRead += result;
        }
        return result;
    }

    /**
     * Read a line of at most <code>len</code> bytes, never reading past
     * the predefined limit, at which point an end of file will be returned.
     *
     * @param   b   The byte array to store the new bytes in.
     * @param   off The offset into the byte array for storing the bytes.
     * @param   len The number of bytes to be read.
     * @return  The number of bytes read or -1 if the end of the stream was
     *          reached before reading any bytes.
     * @exception IOException if an i/o error occurs.
     */
    @Override
    public int readLine(final byte[] b, final int off, final int len) throws IOException {
        final long left = totalExpected - totalRead;
        if (left <= 0) { return -1; }
        // Same clamp for readLine, so a line that crosses the limit is cut off at it.
        final int result = servletInputStream.readLine(b, off, (int) Math.min(left, len));
        if (result > 0) {
            totalRead += result;
        }
        return result;
    }

    @Override
    public boolean isFinished() {
        return totalRead >= totalExpected || servletInputStream.isFinished();
    }

    @Override
    public boolean isReady() {
        return servletInputStream.isReady();
    }

    @Override
    public void setReadListener(final ReadListener readListener) {
        servletInputStream.setReadListener(readListener);
    }

}
