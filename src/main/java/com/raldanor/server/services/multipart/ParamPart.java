/*
 * Reads the whole part body through a PartInputStream in the constructor and keeps the raw bytes.
 * Once the object exists, the shared request stream is past this part's boundary. getStringValue
 * decodes the bytes again on every call, with the charset the parser chose.
 */
package com.raldanor.server.services.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

import org.apache.commons.io.IOUtils;

/**
 * A form field of a multipart request. Its value is read from the request as the part is created.
 */
public class ParamPart extends Part {

    private final byte[] value;
    private final String encoding;

    ParamPart(final String name, final ServletInputStream in, final String boundary, final String encoding) throws IOException {
        super(name);
        this.encoding = encoding;

        // The value is read to the end; closing the stream then stops at the boundary that follows
        // it.
        try (InputStream partIn = new PartInputStream(in, boundary)) {
            value = IOUtils.toByteArray(partIn);
        }
    }

    /**
     * Returns the value of the field, decoded with the encoding of the request.
     */
    public String getStringValue() throws UnsupportedEncodingException {
        // An unknown charset name throws here, not when the part is built.
        return new String(value, encoding);
    }

    @Override
    public boolean isParam() {
        return true;
    }
}
