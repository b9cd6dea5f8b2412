package com.raldanor.common.io;

import com.raldanor.common.utils.Utils;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * FilterReader that works only until a limit is reached (then it ignores the data)
 * and appends the truncation message
 */
public class LimitedReader extends FilterReader {

    /**
     * 10 * 1024 * 1024 = 10485760. The count is of chars returned by this reader.
     */
    public static final int DEFAULT_BYTE_LIMIT = 10 * 1024 * 1024;
    private static final String MSG = " --- OUTPUT TRUNCATED by RaldaNor...\n";
    private static final char[] MSG_BUF = MSG.toCharArray();

    private final long byteLimit;
    private long total;
    private boolean truncated;

    public LimitedReader( final Reader reader ) {
        this( reader, getByteLimit() );
    }

    public LimitedReader( final Reader reader, final long byteLimit ) {
        super( reader );

        if ( byteLimit <= 0 ) {
            // In case no limit is specified, 10MB as maximum allowed bytes of data
            this.byteLimit = DEFAULT_BYTE_LIMIT;
        } else {
            this.byteLimit = byteLimit;
        }
    }

    /**
     * Let the limit be configured through the property <code>ef.output.limit</code>.<br/>
     * @return the maximum size a file when being read, or by default {@link #DEFAULT_BYTE_LIMIT}
     */
    private static long getByteLimit() {
        String limit = Utils.getProperty( "ef.output.limit" );
        if ( Utils.isVoid( limit ) ) {
            limit = Long.toString( DEFAULT_BYTE_LIMIT );
        }

        // A non-numeric property makes the constructor throw NumberFormatException. Zero or
        // negative values fall back to the default in the constructor.
        return Long.parseLong( limit );
    }

    /**
     * Throws a {@link LimitExceededException} once the limit has been passed.
     */
    @Override
    public int read() throws IOException, LimitExceededException {
        // The check uses >, so byteLimit + 1 single-char reads succeed before the exception.
        if ( total > byteLimit ) {
            throw new LimitExceededException( "Limit exceeded reading char", byteLimit );
        }

        ++total;

        return super.read();
    }

    /**
     * Reads at most up to the limit; once reached, returns the truncation message once
     * (if it fits in the buffer), then throws a {@link LimitExceededException}.
     */
    @Override
    public int read( final char cbuf[], final int off, final int len ) throws IOException, LimitExceededException {
        final long left = byteLimit - total;
        // At the limit, the truncation message is returned once if len can hold it. Every later
        // call throws, and so does a call with a smaller len.
        if ( left <= 0 ) {
            // We just adds the final message telling the user that we truncated the output,
            // at least, we need to have place for this MESSAGE !
            if ( len < MSG_BUF.length || truncated ) {
                throw new LimitExceededException( "Limit exceeded reading buffer", byteLimit );
            }
            System.arraycopy( MSG_BUF, 0, cbuf, off, MSG_BUF.length );

            // No need to count those internal chars
            truncated = true;

            return MSG_BUF.length;
        }

        int result;
        try {
            // The request is clamped to what is left. For example, with limit 100, total 90 and
            // len 50, at most 10 chars are read.
            result = super.read( cbuf, off, (int) Math.min( left, len ) );
        } catch ( final NullPointerException e ) {
            // NOTE: the buffer is not internal, if the buffer is null, we just terminate
            // saying we read no data
            return -1;
        }

        // A -1 at end of stream leaves the total unchanged.
        if ( result > 0 ) {
            total += result;
        }

        return result;
    }

}
