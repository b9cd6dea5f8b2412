/*
 * Wraps one file that must exist and be readable when the source is built. The constructor records
 * the file's timestamp from the shared FileTimestampCache. getCurrentModified reads the same
 * cache, so the inherited wasModified sees an edit once the cache entry changes. getInputStream
 * opens the file again on each call.
 */
package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSource extends AbstractSource
{

    private final File itsFile;

    public FileSource(String path) throws SourceCreateException
    {
        this(new File(path));
    }

    public FileSource(File file) throws SourceCreateException
    {
        if (file == null) {
            throw new IllegalArgumentException("Input File can not be NULL.");
        }

        // These checks run only here; later deletion or permission changes show up through the
        // timestamp and when the stream is opened.
        if (file.exists() == false) {
            throw new SourceCreateException(new StringBuilder().append("The file[")//
                                                               .append(file.getAbsolutePath())//
                                                               .append("] does not exist.").toString());
        }

        if (file.canRead() == false) {
            throw new SourceCreateException(new StringBuilder().append("The file[")//
                                                               .append(file.getAbsolutePath())//
                                                               .append("] is not readable.").toString());
        }

        itsFile = file;
        setLastModified(FileTimestampCache.getInstance().getTimestamp(itsFile));
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("FileSource[").append(itsFile).append("]").toString();
    }

    /**
     * @see com.raldanor.common.utils.sources.Source#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        // Each call returns a new stream that the caller must close; a file removed since
        // construction makes FileInputStream throw FileNotFoundException.
        return new FileInputStream(itsFile);
    }

    @Override
    protected long getCurrentModified()
    {
        // A file deleted later yields -1, which equals AbstractSource.UNAVAILABLE, so wasModified
        // keeps reporting a change without overwriting the stored timestamp.
        return FileTimestampCache.getInstance().getTimestamp(itsFile);
    }

    @Override
    protected String resourceName()
    {
        return itsFile.getName();
    }

}
