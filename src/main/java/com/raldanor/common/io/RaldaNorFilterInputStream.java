package com.raldanor.common.io;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drops every byte up to and including the first delimiter and the line ending after it. The
 * discard runs once, on the first read or mark.
 */
public class RaldaNorFilterInputStream extends BufferedInputStream {

    /**
     * 1 for "\n", 2 for "\r\n". This many bytes must follow the pattern before a match is
     * accepted.
     */
    private static final int SYSTEM_LINE_SEP_LENGTH = System.getProperty("line.separator").length();
    private static final int BUFFER_SIZE = 8192;

    private final byte[] startPattern;
    private final ByteArrayKMP kmp;

    private boolean discardedPrecedingBytes;

    public RaldaNorFilterInputStream(final String delimiterID, InputStream is) throws IllegalArgumentException,
            IOException {
        super(is);

        if (delimiterID == null) {
            throw new IllegalArgumentException("Can not specify a NULL delimiter ID");
        }
        // The delimiter is matched on its UTF-8 bytes. An empty delimiter fails in the
        // ByteArrayKMP constructor.
        this.startPattern = delimiterID.getBytes("utf-8");
        this.kmp = new ByteArrayKMP(startPattern);
    }

    /**
     * Reads the next byte of data from this input stream. The value byte is returned as an
     * <code>int</code> in the range <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the stream has been reached, the value <code>-1</code> is returned.
     */
    @Override
    public int read() throws IOException {
        discardedBytesIfNeeded();
        return super.read();
    }

    /**
     * Discard Preceding Bytes if needed.
     *
     * @throws IOException
     */

    private void discardedBytesIfNeeded() throws IOException {
        // The flag is set only after the discard returns, so an IOException leaves it false and
        // the next read retries.
        if (!discardedPrecedingBytes) {
            discardPrecedingBytes();
            discardedPrecedingBytes = true;
        }
    }

    /**
     * Marks the current position in this input stream. A subsequent call to the <code>reset</code>
     * method repositions this stream at the last marked position so that subsequent reads re-read
     * the same bytes.
     * <p>
     * The <code>readlimit</code> arguments tells this input stream to allow that many bytes to be
     * read before the mark position gets invalidated.
     */
    @Override
    public void mark(int readlimit) {
        try {
            discardedBytesIfNeeded();
        } catch (IOException e) {
            // ignored: the mark is set at the current position anyway
        }
        super.mark(readlimit);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.BufferedInputStream#read(byte[], int, int)
     */

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        discardedBytesIfNeeded();
        return super.read(b, off, len);
    }

    /**
     * Searches the stream for the delimiter pattern and skips all the preceding bytes, the
     * pattern itself and the line ending following it. If the pattern is never found, the
     * stream is consumed up to its end.
     *
     * @throws IOException
     */
    private void discardPrecedingBytes() throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        // next byte offset
        int bytesReadOffset = 0;
        // While too few bytes are buffered to decide, each pass appends to the same buffer without
        // setting a new mark.
        while (true) {
            // The readlimit covers a full 8192-byte buffer, so reset() still returns here after
            // the buffer is filled.
            if (bytesReadOffset == 0) {
                // we need to be able to reset back
                // to the marked location
                super.mark(BUFFER_SIZE + 10);
            }
            // we read the data and update the bytesReadOffset
            int bytesRead = super.read(buffer, bytesReadOffset, (buffer.length - bytesReadOffset));
            if (bytesRead == -1) {
                // end of stream reached without finding the pattern
                return;
            }
            // update bytesReadOffset
            bytesReadOffset += bytesRead;

            // search for idxPattern index
            int idxPattern = kmp.search(buffer, 0, bytesReadOffset);
            // if found and idxPattern + patternLength (including system line separator) <= bytesReadOffset
            if (idxPattern >= 0
                    && (idxPattern + startPattern.length + SYSTEM_LINE_SEP_LENGTH <= bytesReadOffset)) {
                // The match needs the separator bytes after it, so the byte following the pattern
                // has been read. Go back to the mark, then skip exactly past the pattern and its
                // line ending, leaving what follows for the caller.
                reset();
                skipTillEndOfPattern(buffer, startPattern.length, idxPattern);
                return;
            } else if (bytesReadOffset > startPattern.length + SYSTEM_LINE_SEP_LENGTH) { // we need to scroll away the bytes and
                                                 // repeat
                // the reset() method allow us to retire to the previous positions (using marks)
                reset();
                // the skip is responsible of scroll away the buffer data already processed, keeping
                // the last pattern length + line separator bytes for the next search
                skipPatternLength(startPattern.length + SYSTEM_LINE_SEP_LENGTH, bytesReadOffset);
                // restart filling the buffer from a new mark at the current position
                bytesReadOffset = 0;
                // next step try again the matching...
            }
        }
    }

    @SuppressFBWarnings(value = "SR_NOT_CHECKED", justification = "We can safely skip bytesReadOffset - patternLengthEOL since it is less then bytesRead")
    private void skipPatternLength(final int patternLengthEOL, final int bytesReadOffset) throws IOException {
        // Keeps the last pattern-plus-separator bytes for the next search. For example, with a
        // 10-byte pattern, a 1-byte separator and 100 bytes read without a match, 89 bytes are
        // skipped and 11 are read again. This way a pattern split across reads is still found.
        skip(bytesReadOffset - patternLengthEOL);
    }

    /**
     * Discards the bytes from the buffer idxPattern + patternLength + OS line ending.
     *
     * @param buffer
     *            the buffer to discard bytes
     * @param patternLength
     *            the dimension of the removing pattern
     * @param idxPattern
     *            the starting index of the removing pattern
     * @throws IOException
     */
    @SuppressFBWarnings(value = "SR_NOT_CHECKED", justification = "We can safely skip since we read at least idxPattern + patternLength + 1 (unix) or 2 (win)")
    private void skipTillEndOfPattern(final byte[] buffer, final int patternLength, final int idxPattern)
            throws IOException {
        final int endOfPattern = idxPattern + patternLength + countEndLineChars(buffer, idxPattern + patternLength);
        skip(endOfPattern);
    }

    /**
     * "\n" and a lone "\r" count 1, and "\r\n" counts 2. Any other byte counts 0, so only the
     * pattern is skipped.
     */
    private int countEndLineChars(byte[] bytes, int index) {
        if (bytes[index] == '\n') {
            return 1;
        } else if (bytes[index] == '\r' && bytes[index + 1] == '\n') {
            return 2;
        } else if (bytes[index] == '\r') {
            return 1;
        } else {
            return 0;
        }
    }
}
