/*
 * Supplies a ready-made DirectoryScanner that keeps only the files whose name ends with the
 * repository suffix. The class has only static members and cannot be instantiated.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.io.DirectoryScanner;

/**
 * Helpers shared by the spooler repository store and the repository tools.
 */
public final class SpoolerRepositoryUtils {

    /**
     * Repository files are named after their spooler directories, which end with this suffix.
     */
    private static final String REPOSITORY_FILE_SUFFIX = ".ef";

    private SpoolerRepositoryUtils() {
    }

    /**
     * @return a scanner finding the spooler repository files in a directory tree
     */
    public static DirectoryScanner createDirectoryScanner() {
        // endsWith is case-sensitive, so a name that ends with the suffix in upper case is not
        // matched.
        return new DirectoryScanner(file -> file.getName().endsWith(REPOSITORY_FILE_SUFFIX));
    }
}
