/*
 * Concatenates several files into one stream, with an optional separator after each. Required
 * files become FileSources at construction and must exist. Optional files are tracked by path, get
 * a FileSource only once getInputStream finds them present, and are skipped while absent.
 * wasModified reports true when any required or loaded optional source changed, or when an
 * optional file that is not yet loaded now exists, so a reader that re-reads on change picks up
 * new optional files.
 */
package com.raldanor.common.utils.sources;

import com.raldanor.common.io.NullInputStream;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SequenceFileSource implements Source
{

    /**
     * Insertion order sets the order of concatenation. FileSource keeps identity equality, so a
     * file passed twice is read twice.
     */
    private final Set<Source> sources = new LinkedHashSet<Source>();
    /**
     * A null value means the optional file is absent or has not been opened yet.
     */
    private final Map<File, Source> optionalSources = new LinkedHashMap<File, Source>();
    private final byte[] separatorBytes;

    public SequenceFileSource(String separator, File... files) throws SourceCreateException
    {
        if (separator == null) {
            this.separatorBytes = null;
        }
        else {
            // The separator is encoded with the platform default charset.
            this.separatorBytes = separator.getBytes();
        }

        for (File file : files) {
            // The first missing or unreadable file stops construction with SourceCreateException.
            this.sources.add(new FileSource(file));
        }
    }

    public boolean wasModified()
    {
        for (Source source : sources) {
            if (source.wasModified()) {
                return true;
            }
        }
        for (Iterator<Map.Entry<File, Source>> iterator = optionalSources.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<File, Source> entry = iterator.next();
            File file = entry.getKey();
            Source optionalSource = entry.getValue();
            if (optionalSource != null) {
                if (optionalSource.wasModified()) {
                    return true;
                }
            }
            else {
                // An unopened optional file that now exists counts as a change, and keeps counting
                // as one until getInputStream creates its source.
                if (exists(file)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean exists(File file)
    {
        return FileTimestampCache.getInstance().exists(file);
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // With no files at all, the shared NullInputStream is returned instead of an empty
        // sequence.
        if (this.sources.isEmpty() && this.optionalSources.isEmpty()) return NullInputStream.sharedInstance();

        List<InputStream> inputStreams = new ArrayList<InputStream>();

        // The separator follows every stream, including the last. For files a and b with separator
        // "\n", the streams are a, "\n", b, "\n".
        for (Source source : sources) {
            inputStreams.add(source.getInputStream());
            separator(inputStreams);
        }
        for (Iterator<Map.Entry<File, Source>> iterator = optionalSources.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<File, Source> entry = iterator.next();
            File file = entry.getKey();

            if (exists(file)) {
                Source source = entry.getValue();
                try {
                    if (source == null) {
                        source = new FileSource(file);
                        // Replacing the value of an existing key is not a structural change to the
                        // LinkedHashMap, so the iteration continues.
                        optionalSources.put(file, source);
                    }
                    inputStreams.add(source.getInputStream());
                    separator(inputStreams);
                }
                catch (SourceCreateException e) {
                    // The value stays null, so the file is tried again on the next call.
                    getLog().warn("Unable to create source for optional file (" + file + ")", e);
                }
                catch (IOException e) {
                    getLog().warn("Unable to read optional file (" + file + ")", e);
                    // The source is dropped, so it is rebuilt if the file is still present on the
                    // next call.
                    optionalSources.put(file, null);
                }
            }
            else {
                // This also resets an optional file that was loaded and has since vanished, so its
                // reappearance is detected by wasModified.
                optionalSources.put(file, null);
            }
        }

        return new SequenceInputStream(Collections.enumeration(inputStreams));
    }

    private void separator(List<InputStream> streams)
    {
        if (this.separatorBytes != null) {
            streams.add(new ByteArrayInputStream(this.separatorBytes));
        }
    }

    /**
     * Adding a file that is already tracked resets its source to null, so it is opened afresh on
     * the next read.
     */
    public void addOptional(File optionalFile)
    {
        this.optionalSources.put(optionalFile, null);
    }

    public String toString()
    {
        return new StringBuilder().append("SequenceFileSource(").append("main sources: (")//
                                  .append(sources).append("), optional: (")//
                                  .append(optionalSources).append("))").toString();
    }

    private Log getLog()
    {
        return LogFactory.getLog(this.getClass());
    }
}
