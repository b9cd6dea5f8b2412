package com.raldanor.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * NO-OP shared instance of an {@link OutputStream} that just does nothing<br/>
 */
public final class NullOutputStream extends OutputStream {

    /**
     * The stream is stateless, so one instance serves every caller. Inherited array writes go
     * through write(int) and are discarded too.
     */
    private static final NullOutputStream sharedInstance = new NullOutputStream();
    
    private NullOutputStream() {
        // Forbids access
    }
    
    @Override
    public void write( final int b ) throws IOException {
        // does nothing
    }
    
    public static OutputStream sharedInstance() {
        return sharedInstance;
    }
    
}
