package com.raldanor.common.utils.sources;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A source over a URL or classpath resource. It is checked for change through the connection's
 * last-modified header.
 */
public class ResourceSource extends AbstractSource
{

    private final URL itsResource;

    public ResourceSource(URL resource) throws SourceCreateException
    {
        if (resource == null) {
            throw new IllegalArgumentException("URL resource is null");
        }

        this.itsResource = resource;

        try {
            // Opening and closing a stream here checks that the resource can be reached. Failure
            // becomes a SourceCreateException.
            URLConnection connection = this.itsResource.openConnection();
            connection.getInputStream().close();
            // URLConnection reports 0 when no last-modified value is known. Such a source then
            // stays at 0 and never reports a change.
            setLastModified(connection.getLastModified());
        }
        catch (IOException ioe) {
            throw new SourceCreateException(new StringBuilder().append("Unable to open I/O connection to URL (").append(this.itsResource)
                                                               .append(")").toString(), ioe);
        }
    }

    public ResourceSource(String resource) throws SourceCreateException
    {
        this(getResource(resource));
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("ResourceSource[").append(this.itsResource).append("]").toString();
    }

    /**
     * @see com.raldanor.common.utils.sources.Source#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        return this.itsResource.openStream();
    }

    @Override
    protected long getCurrentModified()
    {
        try {
            // Only the header value is used; the stream opened by the connection is closed unread.
            URLConnection connection = this.itsResource.openConnection();
            long modified = connection.getLastModified();
            try {
                connection.getInputStream().close();
            }
            catch (IOException e) {
                // a missing resource opened no stream
            }
            return modified;
        }
        catch (IOException e) {
            // An I/O failure returns the stored value, so the source counts as unchanged instead
            // of unavailable.
            return lastModified();
        }
    }

    /**
     * Get the thread context ClassLoader, or the ClassLoader of this class if there is none.
     */
    protected static ClassLoader getClassLoader()
    {
        // Sources created on different threads can resolve the same name differently.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {

            // The thread context ClassLoader is NULL, use the ClassLoader for this class.

            loader = ResourceSource.class.getClassLoader();
        }

        return loader;
    }

    /**
     * Get URL for a resource. The resource is looked up through {@link #getClassLoader()};
     * if it is not found there, the name is parsed as a URL.
     */
    protected static URL getResource(String resource) throws SourceCreateException
    {
        if (resource == null) {
            throw new IllegalArgumentException("Input Resource is null");
        }

        // The classpath wins. A name found there is never parsed as a URL.
        URL returnURL = getClassLoader().getResource(resource);

        if (returnURL == null) {
            try {
                returnURL = new URL(resource);
            }
            catch (MalformedURLException mue) {
                // The name was found neither on the classpath nor as a valid URL.
                throw new SourceCreateException(new StringBuilder().append("The resource (").append(resource).append(") is not valid").toString(), mue);
            }

        }

        return returnURL;
    }

    @Override
    protected String resourceName()
    {
        return this.itsResource.toExternalForm();
    }

}
