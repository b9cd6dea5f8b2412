package com.raldanor.common.io;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO Utilities
 */
public final class IOUtils {
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    // No instance
    private IOUtils() {        
    }
    
    /**
     * Utility that writes the input stream in the output stream without closing them.
     * @param inputStream
     * @param outputStream
     */
    public static long writeStream( final InputStream inputStream, final OutputStream outputStream )
            throws IOException {
        
        return writeStream( inputStream, outputStream, DEFAULT_BUFFER_SIZE );
    }

    /**
     * Utility that writes the input stream in the output stream without closing them.<br/>
     * <b>Note:</b> This method does not close the input/output streams.
     * @param inputStream
     * @param outputStream
     * @param bufferSize the size of internal buffer used to read/write the streams.
     */
    public static long writeStream( final InputStream inputStream, final OutputStream outputStream, final int bufferSize )
            throws IOException {

        if ( inputStream == null ) {
            throw new IllegalArgumentException( "Null InputStream" );
        }

        if ( outputStream == null ) {
            throw new IllegalArgumentException( "Null OutputStream" );
        }

        final byte[] buffer;
        // A zero or negative size falls back to the 8192-byte default.
        if ( bufferSize <= 0 ) {
            // No fancy, we re-use the default buffer size here
            buffer = new byte[ DEFAULT_BUFFER_SIZE ];
        } else {
            buffer = new byte[ bufferSize ];
        }

        long totalWritten = 0;
        int bytesRead = -1;

        // The loop ends at -1 (end of stream). The buffer is never empty, so a blocking read does
        // not return 0.
        while ( ( bytesRead = inputStream.read( buffer ) ) > 0 ) {
            outputStream.write( buffer, 0, bytesRead );
            totalWritten += bytesRead;
        }

        return totalWritten;
    }

    public static boolean isHidden( final File file ) {
        // A null file is reported as hidden.
        boolean isHidden = true;
        if ( file != null ) {
            isHidden = file.isHidden();
            // File.isHidden already treats dot-names as hidden on Unix. This applies the same rule
            // on Windows, where only the hidden attribute counts.
            if ( !isHidden && Utils.isWindows() ) {
                isHidden = file.getName().startsWith( "." );
            }
        }

        return isHidden;
    }

    /**
     * Regardless OS, provide a coherent way to get CanonicalFile.
     */
    public static File asCanonicalFile( final File file ) {
        File canonicalFile = file;
        if ( file != null ) {
            try {
                // On failure this falls back to the absolute path, which keeps any ".." segments
                // and links unresolved. A null file is returned as is.
                canonicalFile = file.getCanonicalFile();
            } catch ( final IOException e ) {
                // It should not happen, but in case, absolute path then.
                canonicalFile = file.getAbsoluteFile();
            }
        }

        return canonicalFile;
    }
    
    /**
     * Move Files with robust behaviour to verify return of File.renameTo() .<br/>
     * Stops at the first file that could not be renamed.
     * @param fromDir : source directory
     * @param toDir : destination directory
     * @param log : logger
     * @return status of move file 
     */
    public static boolean moveFiles( final File fromDir, final File toDir, final Log log ) {
        // listFiles gives null when fromDir is not a readable directory, and that case reports
        // success. Files moved before a failed rename stay in toDir. fromDir and log must not be
        // null.
        final File[] list = fromDir.listFiles();
        if ( list != null ) {
            for ( final File file : list ) {
                final File newFile = new File( toDir, file.getName() );
                final boolean renamed = file.renameTo( newFile );
                if ( !renamed ) {
                    if ( log.isWarnEnabled() ) {
                        log.warn( "could not rename file (" + file + ") to (" + newFile + ")" );
                    }
                    return false;
                }
            }
            
            return true;
        }
        
        return true;
    }

    /**
     * strip the trailing File.separator if any
     * @param dir
     * @return 
     */
    public static String stripEndingFileSeparator ( final String dir ) {
        String normalized = null;
        
        if ( ! Utils.isVoid( dir ) ) {
            // Removes every trailing separator, so "/a/b//" becomes "/a/b", and a value made only
            // of separators becomes "". Null is returned when Utils.isVoid(dir) holds.
            for ( normalized = dir ; normalized.endsWith( File.separator ) ; 
                    normalized = normalized.substring( 0, normalized.length() - File.separator.length() ) );
        }
        
        return normalized;
    }
    
}
