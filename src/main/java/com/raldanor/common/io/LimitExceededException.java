/*
 * An IOException that carries the byte limit which was passed, and renders that limit as a short
 * size string for messages, using whole binary units from KB up to TB.
 */
package com.raldanor.common.io;

import java.io.IOException;

/**
 * Input / Output data limit exceeded.
 */
public class LimitExceededException extends IOException {
    
    static final long KILO = 1024L;
    static final long MEGA = KILO * KILO;
    static final long GIGA = MEGA * KILO;
    static final long TERA = GIGA * KILO;

    private final long itsByteLimit;
    
    public LimitExceededException( final String msg, final long byteLimit ) {
        super( msg );
    
        itsByteLimit = byteLimit;
    }
    
    public String byteLimitAsReadableSize() {
        String byteLimitAsSize = "";
        // Limits below 1024 bytes are still reported as "1KB". Larger limits use integer division,
        // so 1536 gives 1536 / 1024 = 1, that is "1KB", and the remainder is dropped.
        if ( itsByteLimit < KILO ) {
            byteLimitAsSize = "1KB";
        } else if ( itsByteLimit < MEGA ) {
            byteLimitAsSize = itsByteLimit / KILO + "KB";
        } else if ( itsByteLimit < GIGA ) {
            byteLimitAsSize = itsByteLimit / MEGA + "MB";
        } else if ( itsByteLimit < TERA ) {
            byteLimitAsSize = itsByteLimit / GIGA + "GB";
        } else {
            byteLimitAsSize = itsByteLimit / TERA + "TB";
        }
        
        return byteLimitAsSize;
    }
}
