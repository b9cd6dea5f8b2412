/*
 * Serves bytes and lines from one 64 KiB buffer that fill() reloads from the wrapped stream only
 * once it is empty. pos and count mark the unread window. finished records the end of the wrapped
 * stream, after which fill never reads from it again. read, read(byte[]) and readLine all draw
 * only from that window, and available adds the wrapped stream's own estimate.
 */
package com.raldanor.server.services.multipart;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A buffered servlet input stream over any input stream. Lines are read from the buffer, without a
 * call to the wrapped stream per byte. Reading is blocking only.
 */
public class BufferedServletInputStream extends ServletInputStream {

    private final InputStream in;
    private final byte[] buf = new byte[64 * 1024];
    /**
     * Unread bytes are buf[pos, count); pos equals count when the buffer is empty.
     */
    private int pos;
    private int count;
    private boolean finished;

    public BufferedServletInputStream(final InputStream in) {
        this.in = in;
    }

    /**
     * @return false at the end of the wrapped stream
     */
    private boolean fill() throws IOException {
        if (pos < count) {
            return true;
        }
        if (finished) {
            return false;
        }
        pos = 0;
        // A single read may return fewer bytes than the buffer holds.
        count = in.read(buf);
        if (count <= 0) {
            // read never returns 0 for a non-empty buffer, so this is the end of the stream
            count = 0;
            finished = true;
            return false;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        // Masking keeps bytes 0x80 to 0xFF as 128 to 255, so only -1 means the end.
        return fill() ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Returns at most what is buffered, possibly fewer than len bytes, without reading again;
        // callers loop for more.
        final int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int readLine(final byte[] b, final int off, final int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        int total = 0;
        while (total < len && fill()) {
            int end = pos;
            // The scan stops at the end of the window or of the room left in b. Example: len 10,
            // total 4, pos 100, count 500 gives limit 106.
            final int limit = Math.min(count, pos + len - total);
            while (end < limit && buf[end] != '\n') {
                end++;
            }
            final boolean lineEnd = end < limit;
            if (lineEnd) {
                end++;
            }
            // A newline that is found is copied too, so a caller can tell a whole line from a cut
            // one.
            System.arraycopy(buf, pos, b, off + total, end - pos);
            total += end - pos;
            pos = end;
            if (lineEnd) {
                break;
            }
        }
        // -1 only when nothing at all was read, following the end-of-stream contract.
        return total > 0 ? total : -1;
    }

    @Override
    public int available() throws IOException {
        return count - pos + in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        // Stays true until the end is met, because reads block until data arrives.
        return pos < count || !finished;
    }

    @Override
    public void setReadListener(final ReadListener readListener) {
        throw new IllegalStateException("Non-blocking reads are not supported");
    }
}
