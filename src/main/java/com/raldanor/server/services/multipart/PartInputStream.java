/*
 * Reads the shared stream one line at a time into buf at offset 2 and serves bytes from pos to
 * count. The line break at the end of each line is held back and written just before the next line
 * instead. That way, when the next line proves to be the boundary, the break is never served. eof
 * is set at the boundary. ensureData refills until there is data or eof, and read, read(byte[])
 * and close all go through it.
 */
package com.raldanor.server.services.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;

/**
 * Reads the body of one part of a multipart request from the shared request stream, up to the
 * boundary line that ends it; the line break before the boundary belongs to the boundary. The
 * boundary line itself is consumed. After the closing boundary the rest of the request (the
 * epilogue) is skipped, so the parser then meets the end of the stream. Closing this stream skips
 * what is left of the part.
 */
class PartInputStream extends InputStream {

    private final ServletInputStream in;
    private final byte[] boundary;

    /**
     * Bytes 0 and 1 take the line break held back from the previous line, the line follows.
     */
    private final byte[] buf = new byte[64 * 1024];
    private int pos;
    private int count;

    /**
     * Length of the line break ending the last line read (2 for CRLF, 1 for LF). It is not part of
     * the data if the next line is the boundary.
     */
    private int heldLineBreak;
    /**
     * True when the previous line ended in a newline, so the next line may be a boundary. A line
     * longer than the buffer spans several fills, and its later pieces are never tested.
     */
    private boolean atLineStart = true;
    private boolean eof;

    PartInputStream(final ServletInputStream in, final String boundary) {
        this.in = in;
        this.boundary = boundary.getBytes(StandardCharsets.ISO_8859_1);
    }

    private void fill() throws IOException {
        // readLine stops after a newline, or once 65534 bytes fill the room after offset 2.
        final int read = in.readLine(buf, 2, buf.length - 2);
        if (read == -1) {
            throw new TruncatedPartException("Unexpected end of the request, the part has no closing boundary");
        }
        if (atLineStart && startsWith(buf, 2, read, boundary)) {
            eof = true;
            final int after = 2 + boundary.length;
            // Example: boundary "--abc" and line "--abc--\r\n" leave '-' at buf[7] and buf[8], so
            // this is the closing boundary.
            if (read >= boundary.length + 2 && buf[after] == '-' && buf[after + 1] == '-') {
                // closing boundary: what follows is the epilogue
                while (in.read(buf) != -1) {
                    // skipped
                }
            }
            return;
        }
        // The held break goes into bytes 0 and 1 right before the line, and start points at it.
        // Example: an earlier CRLF gives start 0 and serves "\r\n" before the line; with nothing
        // held, start is 2.
        final int start = 2 - heldLineBreak;
        if (heldLineBreak == 2) {
            buf[0] = '\r';
        }
        buf[1] = '\n';
        int end = 2 + read;
        // A line ending in a newline holds its break back. A cut line holds none, and the next
        // piece continues it.
        atLineStart = buf[end - 1] == '\n';
        heldLineBreak = 0;
        if (atLineStart) {
            // Example: line "ab\r\n" with read 4 and nothing held gives end 6, a held break of 2
            // and count 4, so "ab" is served.
            heldLineBreak = read >= 2 && buf[end - 2] == '\r' ? 2 : 1;
            end -= heldLineBreak;
        }
        pos = start;
        count = end;
    }

    private static boolean startsWith(final byte[] b, final int off, final int len, final byte[] prefix) {
        if (len < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (b[off + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when data is ready in the buffer, false at the end of the part
     */
    private boolean ensureData() throws IOException {
        // An empty line leaves pos equal to count, so the loop reads again instead of reporting
        // the end.
        while (pos >= count && !eof) {
            fill();
        }
        return pos < count;
    }

    @Override
    public int read() throws IOException {
        return ensureData() ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!ensureData()) {
            return -1;
        }
        final int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() {
        // Counts only the buffered window, without touching the shared stream.
        return count - pos;
    }

    @Override
    public void close() throws IOException {
        // Drains line by line up to the boundary, so the shared stream ends up past it. A request
        // ending first throws TruncatedPartException.
        while (ensureData()) {
            pos = count;
        }
    }
}
