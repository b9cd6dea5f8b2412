/*
 * Collects the regular files under a directory tree that pass a filter, with subdirectory files
 * listed after those at the top level. An inner adapter wraps the filter: when listFiles offers it
 * a subdirectory, it scans that subdirectory with a fresh adapter, keeps the results in its own
 * list and rejects the directory itself. scanImpl then merges the accepted entries with that list.
 * With a null filter only the top directory is listed, with no recursion. For a.txt and sub/b.txt
 * with a .txt filter, the result is a.txt then b.txt.
 */
package com.raldanor.common.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryScanner {

    private static final File[] EMPTY_FILES = new File[0];

    private FileFilterAdapter fileFilterAdapter;

    public DirectoryScanner(final FileFilter fileFilter) {
        if (fileFilter != null) {
            fileFilterAdapter = new FileFilterAdapter(fileFilter);
        }
    }

    public File[] scan(final File directory) {
        if (directory == null) {
            return EMPTY_FILES;
        }
        // The adapter and its list belong to this scanner, so the list is cleared to keep files
        // from an earlier scan out of this one.
        if (fileFilterAdapter != null) {
            fileFilterAdapter.list.clear();
        }
        return scanImpl(directory, fileFilterAdapter);
    }

    private File[] scanImpl(final File directory, final FileFilterAdapter fileFilter) {
        final ArrayList<File> list = new ArrayList<>();
        // list the entries; subdirectories are scanned by the filter itself
        final File[] files = directory.listFiles(fileFilter);
        addFiles(list, files);
        if (fileFilter != null) {
            addFiles(list, fileFilter.getFiles());
        }

        return list.toArray(new File[list.size()]);
    }

    /**
     * Keeps only regular files; a null array from listFiles, for something that is not a directory
     * or cannot be read, adds nothing.
     */
    private void addFiles(final List<File> list, final File[] files) {
        if (files != null) {
            for (final File file : files) {
                if (file.isFile()) {
                    list.add(file);
                }
            }
        }

    }

    private class FileFilterAdapter implements FileFilter {
        private final FileFilter filter;
        private final List<File> list = new ArrayList<>();

        FileFilterAdapter(FileFilter filter) {
            if (filter == null) {
                throw new IllegalArgumentException("Filter can not be null");
            }

            this.filter = filter;
        }

        @Override
        public boolean accept(File file) {
            // Returns false so the directory is left out of listFiles, while its own files are
            // kept in this adapter's list.
            if (file.isDirectory()) {
                addFiles(list, scanImpl(file, new FileFilterAdapter(filter)));
                return false;
            }
            return filter.accept(file);
        }

        public File[] getFiles() {
            return list.toArray(new File[list.size()]);
        }
    }
}
