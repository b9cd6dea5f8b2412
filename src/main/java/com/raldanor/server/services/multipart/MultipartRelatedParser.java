/*
 * Builds file parts for multipart/related bodies, reusing the boundary and stream of
 * MultipartParser. extractPart scans a part's header lines for Content-ID, Content-Type and
 * Content-Transfer-Encoding. It resolves the field name and filename from request attributes keyed
 * by the Content-ID or a running part count. The body is wrapped in a boundary-limited stream,
 * decoded when an encoding is given, and the created part is recorded as the last file part.
 */
package com.raldanor.server.services.multipart;

import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * This class does similar work to Multipart parser but the format is specific for MultipartRelated.
 * So, it works like:
 * <code>
 * --boundary\r\n
 * Content-Id: cid\r\n
 * Content-Type: application/x-ctype; name=cname or filename=cname\r\n
 * Content-Transfer-Encoding: application/binary
 * \r\n
 * binary body
 *
 * --boundary
 * . . .
 * --boundary--
 * </code>
 */
class MultipartRelatedParser extends MultipartParser {

    /**
     * Lowercase prefixes compared with lowercased header lines; their lengths mark where each
     * value starts.
     */
    private static final String CONTENT_TRANSFER_ENCODING = "content-transfer-encoding:";
    private static final String CONTENT_ID                = "content-id:";

    /**
     * Zero-based count of parts built, used as the fallback attribute key; a part missing
     * Content-ID throws before it is counted.
     */
    private int                 partCounter               = 0;

    MultipartRelatedParser(final HttpServletRequest request, final long maxSize, final String type) throws IOException {
        super(request, maxSize, type);
    }

    protected Part extractPart(final List<String> headers) throws IOException {
        // Used when no Content-Type header is present or extractContentType yields null.
        String contentType = "text/plain";
        String contentID = null;
        String encoding = null;

        // If a header repeats, its last occurrence wins.
        for (final String line : headers) {
            final String headerline = line;

            if (headerline.toLowerCase().startsWith(CONTENT_ID)) {
                // content-ID: <root>
                // existence of content-ID is mandatory
                contentID = extractContentID(headerline);

                if (getLog().isDebugEnabled()) {
                    getLog().debug("found content ID (" + contentID + ")");
                }

            } else if (headerline.toLowerCase().startsWith("content-type:")) {
                // content-type: application/octet-stream; name="MUS.tar.gz"
                // Content-Type might not be present
                final String type = extractContentType(headerline);
                if (type != null) {
                    contentType = type;
                }

                if (getLog().isDebugEnabled()) {
                    getLog().debug("found content type (" + type + ")");
                }
            } else if (headerline.toLowerCase().startsWith(CONTENT_TRANSFER_ENCODING)) {
                // content-transfer-encoding: [ 7bit | 8bit | base64 ]
                // Content-Transfer-Encoding might not be present
                encoding = StringUtils.trim(extractContentTransferEncoding(headerline));

                if (getLog().isDebugEnabled()) {
                    getLog().debug("found encoding (" + encoding + ")");
                }
            }
        }

        // Content-ID is required because it is the primary key for the cid.name and cid.filename
        // attributes.
        if (contentID == null) {
            // throw exception because Content-ID field is mandatory
            throw new IOException("Corrupted multipart/related data: Content-ID is missing");
        } else {
            // cid.name
            String name = extractCidName(contentID);
            if (Utils.isVoid(name)) {
                name = extractCidName(Integer.toString(partCounter));
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("found cid.name (" + name + ")");
            }

            // cid.filename
            String filename = extractCidFilename(contentID);
            if (Utils.isVoid(filename)) {
                filename = extractCidFilename(Integer.toString(partCounter));
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("found cid.filename (" + filename + ")");
            }

            partCounter++;

            // The body stream is built only after every header check passes, and the boundary
            // limits it to this part.
            InputStream inputStream = new PartInputStream(stream(), boundary());

            if (!Utils.isVoid(encoding)) {
                try {
                    // For example "base64" wraps the stream in a decoder; an encoding MimeUtility
                    // rejects is logged and the raw stream is kept.
                    inputStream = MimeUtility.decode(inputStream, encoding);
                } catch (final MessagingException ignore) {
                    getLog().warn("Problem decoding stream", ignore);
                }
                getLog().debug("decoded encode stream");
            }

            // The filename serves as both the file name and the path of the part.
            final FilePart fp = new FilePart(name, inputStream, contentType, filename);
            setLastFilePart(fp);
            return fp;
        }

    }

    /**
     * Extract content id
     * Content-Id: cid
     *
     * @param line input line
     */
    protected String extractContentID(String line) throws IOException {
        // The whole line is lowercased, so the ID is too: "Content-Id: <Root>; x=1" yields
        // "<root>", and attributes are looked up with that form.
        line = line.toLowerCase();
        int end = line.indexOf(";"); // NOSONAR

        if (end == -1) {
            end = line.length();
        }
        return line.substring(CONTENT_ID.length(), end).trim();
    }

    /**
     * Extract content transfer encoding
     * Content-Transfer-Encoding: binary
     *
     * @param line input line
     */
    protected String extractContentTransferEncoding(String line) throws IOException {
        // Same slicing as extractContentID: "Content-Transfer-Encoding: BASE64" yields "base64",
        // and with no ';' the value runs to the end of the line.
        line = line.toLowerCase();
        int end = line.indexOf(";"); // NOSONAR

        if (end == -1) {
            end = line.length();
        }
        return line.substring(CONTENT_TRANSFER_ENCODING.length(), end).trim();
    }

}
