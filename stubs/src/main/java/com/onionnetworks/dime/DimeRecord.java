/*
 * Stand-in for the DIME library (com.onionnetworks.dime), which no registry serves. Written from
 * the calls of com.raldanor.server (SOAP requests and uploads with DIME attachments), after the
 * DIME message format (Direct Internet Message Encapsulation, draft-nielsen-dime-02).
 */
package com.onionnetworks.dime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * One DIME record: a payload with its type and id. A record read from a message reads its payload
 * from the message stream; closing the payload skips what is left of it and its padding.
 * <p>
 * Record layout (big endian): VERSION(5 bits) MB ME CF, TYPE_T(4 bits) reserved(4 bits),
 * OPTIONS_LENGTH(16), ID_LENGTH(16), TYPE_LENGTH(16), DATA_LENGTH(32), then options, id, type and
 * data, each padded to a multiple of 4 bytes.
 */
public class DimeRecord {

    /**
     * How the type of a record is to be read (the TYPE_T field, whose value is the ordinal).
     */
    public enum TypeNameFormat {
        UNCHANGED, MEDIA_TYPE, URI, UNKNOWN, NONE
    }

    private static final int VERSION = 1;
    private static final int MESSAGE_BEGIN = 0x04;
    private static final int MESSAGE_END = 0x02;
    private static final int CHUNK_FLAG = 0x01;
    private static final int HEADER_LENGTH = 12;

    private final InputStream payload;
    private final long payloadLength;
    private final TypeNameFormat typeNameFormat;
    private final String type;
    private final String id;

    /** Flags of a record read from a message. */
    boolean messageEnd;
    boolean chunked;

    public DimeRecord(final InputStream payload, final long payloadLength, final TypeNameFormat typeNameFormat,
            final String type, final String id) {
        this.payload = payload;
        this.payloadLength = payloadLength;
        this.typeNameFormat = typeNameFormat;
        this.type = type == null ? "" : type;
        this.id = id == null ? "" : id;
    }

    /**
     * Reads the header of the next record of a DIME message. The payload is left in the stream,
     * to be read through {@link #getPayload()}.
     */
    public static DimeRecord extract(final InputStream in) throws IOException {
        final byte[] header = new byte[HEADER_LENGTH];
        IOUtils.readFully(in, header);
        final int version = (header[0] & 0xff) >>> 3;
        if (version != VERSION) {
            throw new IOException("Unsupported DIME version (" + version + ")");
        }
        final int format = (header[1] & 0xff) >>> 4;
        if (format >= TypeNameFormat.values().length) {
            throw new IOException("Invalid DIME type name format (" + format + ")");
        }
        final int optionsLength = unsigned16(header, 2);
        final int idLength = unsigned16(header, 4);
        final int typeLength = unsigned16(header, 6);
        final long dataLength = ((long) unsigned16(header, 8) << 16) | unsigned16(header, 10);

        IOUtils.skipFully(in, optionsLength + padSize(optionsLength));
        final String id = readPadded(in, idLength);
        final String type = readPadded(in, typeLength);

        final DimeRecord record = new DimeRecord(new PayloadInputStream(in, dataLength), dataLength,
                TypeNameFormat.values()[format], type, id);
        record.messageEnd = (header[0] & MESSAGE_END) != 0;
        record.chunked = (header[0] & CHUNK_FLAG) != 0;
        return record;
    }

    public InputStream getPayload() {
        return payload;
    }

    public long getPayloadLength() {
        return payloadLength;
    }

    public TypeNameFormat getTypeNameFormat() {
        return typeNameFormat;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Writes this record with the given payload length, read from the payload stream.
     *
     * @param begin whether the record begins its message (MB flag)
     * @param end whether the record ends its message (ME flag)
     */
    protected void produce(final OutputStream os, final long length, final boolean begin, final boolean end)
            throws IOException {
        final byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        final byte[] typeBytes = type.getBytes(StandardCharsets.UTF_8);

        final byte[] header = new byte[HEADER_LENGTH];
        header[0] = (byte) (VERSION << 3 | (begin ? MESSAGE_BEGIN : 0) | (end ? MESSAGE_END : 0));
        header[1] = (byte) (typeNameFormat.ordinal() << 4);
        putUnsigned16(header, 4, idBytes.length);
        putUnsigned16(header, 6, typeBytes.length);
        putUnsigned16(header, 8, (int) (length >>> 16));
        putUnsigned16(header, 10, (int) length);
        os.write(header);
        os.write(idBytes);
        os.write(new byte[padSize(idBytes.length)]);
        os.write(typeBytes);
        os.write(new byte[padSize(typeBytes.length)]);

        final byte[] buf = new byte[8192];
        long left = length;
        while (left > 0) {
            final int read = payload.read(buf, 0, (int) Math.min(buf.length, left));
            if (read == -1) {
                throw new EOFException("DIME payload shorter than its length (" + length + ")");
            }
            os.write(buf, 0, read);
            left -= read;
        }
        os.write(new byte[padSize(length)]);
    }

    static int padSize(final long length) {
        return (int) ((4 - length % 4) % 4);
    }

    private static int unsigned16(final byte[] b, final int off) {
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    private static void putUnsigned16(final byte[] b, final int off, final int value) {
        b[off] = (byte) (value >>> 8);
        b[off + 1] = (byte) value;
    }

    private static String readPadded(final InputStream in, final int length) throws IOException {
        final byte[] b = new byte[length];
        IOUtils.readFully(in, b);
        IOUtils.skipFully(in, padSize(length));
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The data of a record read from a message stream. Closing it skips the rest of the data and
     * the padding, leaving the message stream at the next record.
     */
    private static final class PayloadInputStream extends InputStream {

        private final InputStream in;
        private final long length;
        private long left;
        private boolean closed;

        PayloadInputStream(final InputStream in, final long length) {
            this.in = in;
            this.length = length;
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) {
                return -1;
            }
            final int b = in.read();
            if (b == -1) {
                throw new EOFException("Unexpected end of the DIME payload");
            }
            left--;
            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (left <= 0) {
                return -1;
            }
            final int read = in.read(b, off, (int) Math.min(len, left));
            if (read == -1) {
                throw new EOFException("Unexpected end of the DIME payload");
            }
            left -= read;
            return read;
        }

        @Override
        public long skip(final long n) throws IOException {
            final long skipped = in.skip(Math.min(n, left));
            left -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(left, in.available());
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                IOUtils.skipFully(in, left + padSize(length));
                left = 0;
            }
        }
    }
}
