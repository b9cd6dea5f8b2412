/*
 * Groups several sources so they act as one. wasModified asks each added source and reports true
 * at the first that changed, while getInputStream reads only the root source, which is the first
 * non-null source added, or NullInputStream.sharedInstance() before any was added.
 */
package com.raldanor.common.utils.sources;

import com.raldanor.common.io.NullInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Source implementation that consists of other sources
 */
public class CompositeSource implements Source
{
    /**
     * A HashSet ignores a source added twice and iterates in no defined order.
     */
    private final Set<Source> sources = new HashSet<>();
    private Source rootSource;

    /**
     * @see com.raldanor.common.utils.sources.Source#wasModified()
     */
    public boolean wasModified()
    {
        // Stops at the first changed source, so sources after it are not asked and keep their
        // stored state until a later call.
        for (Source source : sources) {
            if (source.wasModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see com.raldanor.common.utils.sources.Source#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        if (rootSource != null) {
            return rootSource.getInputStream();
        }
        return NullInputStream.sharedInstance();
    }

    public void add(Source source)
    {
        if (source != null) {
            sources.add(source);
        }
        // A null argument leaves rootSource as it was, so the first non-null source added stays
        // the root.
        if (rootSource == null) {
            rootSource = source;
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return new StringBuilder().append("CompositeSource(").append(sources).append(")").toString();
    }

}
