/*
 * Treats a readable directory as a Source whose modification time is the newest of the directory
 * itself and its readable direct children. Adding, removing or editing a file directly inside
 * therefore counts as a change, while deeper files are not examined. The directory cannot be read
 * as a stream.
 */
package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class SdfTreeSource extends AbstractSource
{

    private final File itsFile;

    public SdfTreeSource(File file) throws SourceCreateException
    {
        checkFile(file);
        itsFile = file;
        // itsFile must be set first because getCurrentModified reads it.
        setLastModified(getCurrentModified());
    }

    private static void checkFile(File file) throws SourceCreateException
    {
        if (file == null) {
            throw new IllegalArgumentException("Input Directory can not be NULL.");
        }
        String absolutePath = file.getAbsolutePath();

        if (file.exists() == false) {
            throw new SourceCreateException(String.format("The path (%s) does not exist.", absolutePath));
        }

        if (file.canRead() == false) {
            throw new SourceCreateException(String.format("The path (%s) is not readable.", absolutePath));
        }

        if (file.isDirectory() == false) {
            throw new SourceCreateException(String.format("The path (%s) is not a directory.", absolutePath));
        }
    }

    @Override
    public boolean wasModified()
    {
        boolean wasModified = super.wasModified();

        if (!wasModified) {
            // Even with an unchanged timestamp, a directory that has become unreadable is reported
            // as changed.
            wasModified = !itsFile.canRead();
        }

        return wasModified;
    }

    @Override
    public String toString()
    {
        return new StringBuilder().append("SdfTreeSource[").append(itsFile).append("]").toString();
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected long getCurrentModified()
    {
        if (itsFile.exists() && itsFile.canRead()) {
            long lastModified = itsFile.lastModified();
            // For example, a directory stamped 100 holding children stamped 150 and 120 yields
            // 150.
            for (File child : itsFile.listFiles()) {
                if (child.canRead()) {
                    lastModified = Math.max(lastModified, child.lastModified());
                }
            }
            return lastModified;
        }
        // A missing or unreadable directory yields the current clock time instead of -1. Each call
        // then tends to differ from the stored value, so wasModified reports a change and stores
        // that time.
        return new Date().getTime();
    }

    @Override
    protected String resourceName()
    {
        return itsFile.getName();
    }

}
