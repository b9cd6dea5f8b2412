package com.raldanor.common.utils.sources;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface defines a source for resources. It allows for fetching
 * an input stream to read the resource.
 */
public interface Source
{

    /**
     * Determines if this Source has been modified since it was last read.
     * 
     * @return {@code true} if this Source has been modified since the last time it was read, and {@code false}
     * otherwise.
     */
    boolean wasModified();

    /**
     * Gets an InputStream for the Source.
     * 
     * @return The <code>InputStream</code> for the Source.
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;

}
