/*
 * Single stateless instance whose read always returns -1, so the inherited bulk reads also report
 * end of stream; the private constructor keeps it the only one.
 */
package com.raldanor.common.io;

import java.io.InputStream;

/**
 * Shared instance of an empty {@link InputStream}: every read is at its end.
 */
public final class NullInputStream extends InputStream {

    private static final NullInputStream sharedInstance = new NullInputStream();

    private NullInputStream() {
        // Forbids access
    }

    @Override
    public int read() {
        return -1;
    }

    public static InputStream sharedInstance() {
        return sharedInstance;
    }
}
