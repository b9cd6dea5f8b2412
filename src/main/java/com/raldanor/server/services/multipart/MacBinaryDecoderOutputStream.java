/*
 * A byte counter, written, decides the fate of every byte. The first 128 bytes are consumed as
 * header, and offsets 83 to 86 build dataForkLength. Bytes up to 128 + dataForkLength go to the
 * wrapped stream, and later ones are counted but dropped. The block write sends header bytes
 * through the single-byte path, then passes the data fork slice on in one call.
 */
package com.raldanor.server.services.multipart;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes a MacBinary file while it is written, passing on only its data fork. A MacBinary file
 * starts with a 128 byte header whose bytes 83 to 86 hold the length of the data fork (big
 * endian); the data fork follows, then the resource fork, which is dropped.
 */
class MacBinaryDecoderOutputStream extends FilterOutputStream {

    private static final int HEADER_LENGTH = 128;
    private static final int DATA_LENGTH_OFFSET = 83;
    private static final int DATA_LENGTH_END = 87;

    private long written;
    private long dataForkLength;

    MacBinaryDecoderOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void write(final int b) throws IOException {
        if (written < HEADER_LENGTH) {
            if (written >= DATA_LENGTH_OFFSET && written < DATA_LENGTH_END) {
                // Shifts in one byte per offset, so the four bytes form the length once offset 86
                // is in. Example: bytes 00 00 01 00 give 256.
                dataForkLength = (dataForkLength << 8) | (b & 0xff);
            }
        } else if (written < HEADER_LENGTH + dataForkLength) {
            out.write(b);
        }
        written++;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        int i = 0;
        // the header goes byte by byte, the data fork in one block
        while (i < len && written < HEADER_LENGTH) {
            write(b[off + i++]);
        }
        // The part of this block still inside the data fork, clamped at zero past it. Example:
        // written 200, dataForkLength 100, len 50, i 0 gives min(50, 28) = 28.
        final int data = (int) Math.max(0, Math.min(len - i, HEADER_LENGTH + dataForkLength - written));
        out.write(b, off + i, data);
        // Dropped bytes are counted as well, so later writes still find where the fork ends.
        written += len - i;
    }
}
