/*
 * Receives the file bytes of one upload transaction. A POST carries sid and tid, and the
 * TransactionData for that pair supplies the spooler URI and the client type that selects the
 * reply format. The requesting user must own the spooler. The multipart body is then parsed part
 * by part, and each file part with a contained relative filename is written into the spooler's
 * working directory, while truncated files are deleted. Missing transaction data, a missing
 * spooler and a foreign owner each end with an error reply.
 */
package com.raldanor.server.upload;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.services.multipart.DefaultPartParserFactory;
import com.raldanor.server.services.multipart.FilePart;
import com.raldanor.server.services.multipart.Part;
import com.raldanor.server.services.multipart.PartParser;
import com.raldanor.server.services.multipart.PartParserFactory;
import com.raldanor.server.services.multipart.TruncatedPartException;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadTransaction extends BaseUpload {

    /**
     * POST request to upload Transaction saves the files in the working directory of the transaction's spooler
     */
    @Override
    protected void post(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The parameters are not checked here; null values go straight into the lookup.
        final String sid = req.getParameter("sid");
        final String tid = req.getParameter("tid");
        if (log().isDebugEnabled()) {
            log().debug(String.format("File upload for sid (%s), tid (%s)", sid, tid));
        }
        // Null when no transaction was created for this sid and tid.
        final TransactionData uploadData = TransactionData.get(sid, tid);
        if (uploadData != null) {
            // The client type stored with the transaction decides how success and errors are
            // written back.
            final ClientReply reply = ClientReply.get(uploadData.getClientType(), resp);
            final Spooler spooler = spoolerRepository().getSpooler(uploadData.getSpoolerUri());
            if (spooler == null) {
                if (log().isErrorEnabled()) {
                    log().error(String.format("Spooler (%s) not found for sid (%s), tid (%s)", 
                            uploadData.getSpoolerUri(), sid, tid)); 
                }
                reply.error(500, "Missing spooler", String.format(
                        "No spooler associated to session '%s', transaction '%s'", sid, tid));
            } else {
                readFilesIfUserOwnsSpooler(req, reply, spooler);
            }
        } else {
            // Without transaction data the client type is unknown, so a generic XML error is
            // written instead of a ClientReply.
            UploadUtils.writeResponse(resp, 500, UploadUtils.createError(
                    "Missing data",
                    String.format("No data associated to session '%s', transaction '%s'", sid, tid)));
        }
    }

    private void readFilesIfUserOwnsSpooler(final HttpServletRequest req, final ClientReply reply, 
            final Spooler spooler) throws IOException {
        final User user = ServerUtils.getUserFrom(req);
        // Ownership is checked before any of the body is read.
        if (spooler.belongsTo(user)) {
            try {
                readFiles(req, spooler);
                // Success is reported only after every part was processed.
                reply.success();
            } catch (TruncatedPartException exc) {
                // A truncation thrown by the parser is only logged at debug level, and no reply is
                // written from here.
                log().debug("Truncated Multipart message: " + exc.getMessage(), exc);
            }
        } else {
            log().error("User (" + user.getUsername() 
                    + ") is not allowed to access spooler (" + spooler.getURI() + ")");
            reply.error(403, "Access denied", "No permission to work on specified spooler");
        }
    }

    private void readFiles(final HttpServletRequest req, final Spooler spooler)
            throws TruncatedPartException, IOException {
        if (log().isDebugEnabled()) {
            log().debug(String.format("Saving multipart request files to spooler (%s)", 
                    spooler.getWorkingDirectory())); 
        }
        PartParser parser = createParser(req);
        // Parts are read in stream order until readNextPart returns null; non-file parts are
        // skipped.
        for (Part part = parser.readNextPart(); part != null; part = parser.readNextPart()) {
            if (part.isFile()) {
                writeFile(spooler, part);
            }
        }
        if (log().isDebugEnabled()) {
            log().debug(String.format("Spooler files: %s", 
                    Arrays.asList(spooler.getWorkingDirectory().listFiles()))); 
        }
    }

    private void writeFile(final Spooler spooler, final Part part) throws IOException {
        final FilePart filePart = (FilePart) part;
        final String filename = filePart.getFileName();
        // A missing or escaping filename such as "../x" skips only this part with a log entry, and
        // later parts are still processed.
        if (filename == null || !UploadUtils.isValidSubpath(spooler.getWorkingDirectory(), filename)) {
            if (filename == null) {
                log().warn(String.format("FilePart (%s) didn't contain a filename", part.getName()));
            } else {
                log().error(String.format("FilePart (%s) contains an invalid filename (%s)", 
                        part.getName(), filename));
            }
        } else {
            try {
                filePart.writeTo(spooler.getWorkingDirectory());
                if (log().isDebugEnabled()) {
                    log().debug(String.format("File (%s) written to (%s)", filename, spooler.getWorkingDirectory()));
                }
            } catch (TruncatedPartException e) {
                log().info(String.format("Upload of file (%s) in spooler (%s) was interrupted unexpectedly.\n"
                        + "The file is going to be removed.", filename, spooler.getWorkingDirectory()));
                // Only the partially written file is removed; files written earlier stay in place.
                deleteFile(spooler, filename);
            }
        }
    }

    private void deleteFile(final Spooler spooler, final String filename) {
        // The filename has already passed isValidSubpath in writeFile.
        final File file = new File(spooler.getWorkingDirectory(), filename);
        try {
            // deleteIfExists does not fail when the file was never created; any other IOException
            // is only logged.
            Files.deleteIfExists(file.toPath());
        } catch (IOException exc) {
            log().error(String.format("Error removing file (%s)", file), exc);
        }
    }

    private PartParser createParser(HttpServletRequest req) throws IOException {
        PartParserFactory factory = new DefaultPartParserFactory();
        // The parser is given the request's content length as reported by ServerUtils.
        return factory.createParser(req, ServerUtils.getContentLength(req));
    }
    
    protected SpoolerRepository spoolerRepository() {
        return Utils.locate(SpoolerRepository.class);
    }
}
