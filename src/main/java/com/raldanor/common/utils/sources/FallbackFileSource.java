/*
 * Serves one of two files: the primary while the shared FileTimestampCache reports it present,
 * otherwise the fallback. The constructor requires the fallback to exist and be readable, and a
 * primary that exists to be readable. It then stores the chosen file's cached timestamp, so the
 * inherited wasModified compares later reads against it. Because getCurrentModified picks the file
 * again on each call, switching files counts as a change whenever the two timestamps differ.
 */
package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This File Source caches a file alternatively from a primary file or
 * a fallback/default file in case of the primary is missing
 * 
 */
public class FallbackFileSource extends AbstractSource
{
    private final File primaryFile;
    private final File fallbackFile;

    public FallbackFileSource(String primaryPath, String fallbackPath) throws SourceCreateException
    {
        this(new File(primaryPath), new File(fallbackPath));
    }

    public FallbackFileSource(File primaryFile, File fallbackFile) throws SourceCreateException
    {
        // Null arguments are a programming error and raise an unchecked exception, while problems
        // with file state raise SourceCreateException.
        if (primaryFile == null || fallbackFile == null) {
            throw new IllegalArgumentException("Input Files can not be NULL.");
        }

        if (!fallbackFile.exists()) {
            throw new SourceCreateException(new StringBuilder().append("The file[")//
                                                               .append(fallbackFile.getAbsolutePath())//
                                                               .append("] does not exist.").toString());
        }

        if (fallbackFile.canRead() == false) {
            throw new SourceCreateException(new StringBuilder().append("The file[")//
                                                               .append(fallbackFile.getAbsolutePath())//
                                                               .append("] is not readable.").toString());
        }
        // A missing primary is allowed because it may appear later; only a primary that exists but
        // cannot be read is rejected.
        if (primaryFile.exists() && primaryFile.canRead() == false) {
            throw new SourceCreateException(new StringBuilder().append("The file[")//
                                                               .append(primaryFile.getAbsolutePath())//
                                                               .append("] is not readable.").toString());
        }

        this.primaryFile = primaryFile;
        this.fallbackFile = fallbackFile;
        // The fields must be set before this call because getActualFile reads them.
        setLastModified(fileCache().getTimestamp(getActualFile()));
    }

    private File getActualFile()
    {
        // Presence comes from the cache, where exists means a timestamp other than -1. A primary
        // that was just created or deleted may be seen only once its entry is refreshed or
        // expires.
        if (fileCache().exists(primaryFile)) {
            return primaryFile;
        }
        return fallbackFile;
    }

    private FileTimestampCache fileCache()
    {
        return FileTimestampCache.getInstance();
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("FallbackFileSource[").append(primaryFile).append(", ").append(fallbackFile).append("]").toString();
    }

    /**
     * @see com.raldanor.common.utils.sources.Source#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        // The file is chosen again on each call, so a primary that appears after construction is
        // read from then on; the caller must close the stream.
        File actualFile = getActualFile();
        FileInputStream fileInputStream = new FileInputStream(actualFile);
        return fileInputStream;
    }

    @Override
    protected long getCurrentModified()
    {
        // If neither file has a timestamp, the cache gives -1, which equals
        // AbstractSource.UNAVAILABLE, so wasModified reports a change on each call without storing
        // it.
        return fileCache().getTimestamp(getActualFile());
    }

    @Override
    protected String resourceName()
    {
        return new StringBuilder().append("(").append(primaryFile.getName()).append(", ").append(fallbackFile.getName()).append(")")
                                  .toString();
    }

}
