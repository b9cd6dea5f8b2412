/*
 * Stand-in for the DIME library (com.onionnetworks.dime), which no registry serves. Written from
 * the calls of com.raldanor.server (uploads with DIME attachments), after the DIME message format
 * (Direct Internet Message Encapsulation, draft-nielsen-dime-02).
 */
package com.onionnetworks.dime;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

/**
 * Reads the records of a DIME message one after the other. The payload of a record is read from
 * the message stream, so it must be consumed (or is skipped) before the next record is read. A
 * record sent in chunks is handed out as one record whose payload joins the chunks; its length
 * is then unknown (-1).
 */
public class DimeParser {

    private final InputStream in;
    private DimeRecord current;
    private boolean ended;

    public DimeParser(final InputStream in) {
        this.in = in;
    }

    /**
     * @return false once the record ending the message has been read
     */
    public boolean hasNext() throws IOException {
        if (current != null) {
            // skips what is left of the current record, so its end flag is known
            current.getPayload().close();
            current = null;
        }
        return !ended;
    }

    public DimeRecord nextRecord() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException("The DIME message has no more records");
        }
        final DimeRecord record = DimeRecord.extract(in);
        if (record.chunked) {
            current = new DimeRecord(new ChunkedPayloadInputStream(record), -1, record.getTypeNameFormat(),
                    record.getType(), record.getId());
        } else {
            ended = record.messageEnd;
            current = record;
        }
        return current;
    }

    /**
     * Reads the payloads of a chunked record's chunks in turn, up to the chunk without the chunk
     * flag.
     */
    private class ChunkedPayloadInputStream extends InputStream {

        private DimeRecord chunk;

        ChunkedPayloadInputStream(final DimeRecord first) {
            chunk = first;
        }

        @Override
        public int read() throws IOException {
            final byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            while (chunk != null) {
                final int read = chunk.getPayload().read(b, off, len);
                if (read != -1) {
                    return read;
                }
                chunk.getPayload().close();
                if (chunk.chunked) {
                    chunk = DimeRecord.extract(in);
                } else {
                    ended = chunk.messageEnd;
                    chunk = null;
                }
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            final byte[] buf = new byte[8192];
            while (read(buf, 0, buf.length) != -1) {
                // skipped
            }
        }
    }
}
