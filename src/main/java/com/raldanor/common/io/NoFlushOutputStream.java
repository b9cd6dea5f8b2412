package com.raldanor.common.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NoFlushOutputStream extends BufferedOutputStream {

    public NoFlushOutputStream( final OutputStream out ) {
        // Data reaches out only when the 64 KB buffer fills, or on doFlush or close.
        super( out, 64 * 1024 );
    }

    /**
     * Callers' flush calls never push partial data downstream; only doFlush does.
     */
    @Override
    public void flush() throws IOException {
        // should be empty for we do not want the flush java method even invoked by buffer
    }
    
    public void doFlush() throws IOException {
        super.flush();
    }

    /**
     * We need to at least close the buffered stream so we flush the last data.
     */
    @Override
    public void close() throws IOException {
        doFlush();
        super.close();
    }
}
