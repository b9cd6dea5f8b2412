package com.raldanor.server.services.multipart;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;

/**
 * A subclass of <code>Part</code> to handle file uploads.
 * <p>
 * An instance of this class is created by a <code>PartParser</code>
 * and returned in its <code>readNextPart()</code> method.
 * <p>
 * To find out if a part is a file, use <code>Part.isFile()</code>.
 * <p>
 * This class doesn't deal with the file contents.  To actually write a
 * file to disk, use <code>writeTo()</code>.  It can also give you the
 * content as an InputStream.
 *
 */
public class FilePart extends Part {

    private final String      fileName;
    private final String      filePath;
    private final String      contentType;

    private InputStream inputStream;

    private FilePart(final String name, final String contentType, final String fileName, final String filePath) {
        super(name);

        this.contentType = contentType;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /**
     * The content is read from the shared request stream up to the boundary. Parts must therefore
     * be consumed in order, before the next one is read.
     */
    FilePart(final String name, final ServletInputStream in, final String boundary, final String contentType, final String fileName, final String filePath) throws IOException {
        this(name, contentType, fileName, filePath);
        inputStream = new PartInputStream(in, boundary);
    }

    FilePart(final String name, final InputStream inputStream, final String contentType, final String fileName) throws IOException {
        // No separate path is supplied here, so filePath is the same as fileName.
        this(name, contentType, fileName, fileName);
        this.inputStream = inputStream;
    }

    /**
     * Returns the original file name, or null if none was supplied.
     */
    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the MIME type of this Part.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the stream to read the uploaded file.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    // ----- methods writing directly to the disk

    /**
     * Writes the uploaded file to the File object passed in.
     * Use this to write the uploaded file to a location on the disk.
     * You can give either an existing file or a full file name.
     * If you pass in a file that doesn't exist, it'll be created.
     * But if you pass in a file that already exists, it'll be overwritten.
     * If you pass in a directory, it'll use the original filename from
     * the file part. If the part has no file name nothing is
     * saved and 0 will be returned.
     *
     * @param fileOrDirectory the target file name or existing directory
     * @return the size of the file
     * @exception IOException  problem writing the file
     */
    public long writeTo(final File fileOrDirectory) throws TruncatedPartException, IOException {
        long written = 0;
        // With a null fileName nothing is written and 0 is returned; the stream is not consumed.
        if (fileName != null) {
            File file;
            if (fileOrDirectory.isDirectory()) {
                // Only in the directory case is the name resolved under the directory and its
                // missing parent folders created. For example, "a/b.txt" creates "a".
                file = new File(fileOrDirectory, fileName);

                if (file.getParentFile() != null) {
                    mkdirs(file.getParentFile());
                }
            } else {
                file = fileOrDirectory;
            }

            // The result is only logged. FileOutputStream truncates an existing file either way.
            final boolean fileCreated = file.createNewFile();
            getLog().debug("Create file (" + file.getName() + "), success (" + fileCreated + ")");

            final OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file));

            try {
                written = write(fileOut);
            } finally {
                // The output file is closed even when copying fails. The part's own input stream
                // is left open here.
                fileOut.close();
            }
        } else {
            getLog().warn(String.format("Invalid file name (%s)", fileName));
        }

        return written;
    }

    private void mkdirs(final File folder) throws IOException {
        // An existing folder is accepted as is. IOException is thrown only when the folder is
        // missing and mkdirs fails.
        if (!folder.exists() && !folder.mkdirs()) { throw new IOException(String.format("Unable to create folder (%s)", folder)); }
    }

    // ----- methods writing to an OutputStream

    /**
     * Writes the uploaded file to the OutputStream passed in.
     * Use this to write the uploaded file to an OutputStream.
     * If the part has no file no bytes are written and 0 is returned
     *
     * @param out the OutputStream on which to write the file contents
     * @return the size of the file
     * @exception IOException  problem writing the file
     */
    public long writeTo(final OutputStream out) throws IOException {
        long size = 0;

        // Same rule as writeTo(File): no file name, no bytes read and 0 returned.
        if (fileName != null) {
            size = write(out);
        }

        return size;
    }

    // ----- methods writing to either a file or an OutputStream

    /**
     * Internal method to copy the part's contents to the given stream.
     */
    long write(OutputStream out) throws TruncatedPartException, IOException {
        // Create MacBinary Decoder output stream if necessary
        if (contentType.equals("application/x-macbinary")) {
            // MacBinary content is decoded while it is written. The size returned counts bytes
            // read from the part, not bytes that reach the target.
            out = new MacBinaryDecoderOutputStream(out);
        }
        long size = 0;
        // Copies in 8 KiB chunks until the part stream returns -1.
        final byte[] buf = new byte[8 * 1024];
        int read;
        while ((read = inputStream.read(buf)) != -1) {
            out.write(buf, 0, read);
            size += read;
        }
        return size;
    }

    /**
     * This method can be used to tell whether this part is a parameter or a file.
     * It returns true for file parts.
     */
    @Override
    public boolean isFile() {
        // Always true, so callers may cast to FilePart after isFile.
        return true;
    }

    // ----------------------------------------------------------- LOCAL METHODS

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
