package com.raldanor.server.services.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

/**
 * A form field of a multipart request. Its value is read from the request as the part is created.
 */
public class ParamPart extends Part {

    private final byte[] value;
    private final String encoding;

    ParamPart(final String name, final ServletInputStream in, final String boundary, final String encoding) throws IOException {
        super(name);
        this.encoding = encoding;

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream partIn = new PartInputStream(in, boundary)) {
            final byte[] buf = new byte[1024];
            int read;
            while ((read = partIn.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
        }
        value = out.toByteArray();
    }

    /**
     * Returns the value of the field, decoded with the encoding of the request.
     */
    public String getStringValue() throws UnsupportedEncodingException {
        return new String(value, encoding);
    }

    @Override
    public boolean isParam() {
        return true;
    }
}
