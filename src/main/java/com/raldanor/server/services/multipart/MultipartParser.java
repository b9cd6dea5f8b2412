/*
 * Hands out the request's parts one at a time. The constructor takes the boundary from the content
 * type, wraps the body in a length-limited, buffered stream and skips to the first boundary. Each
 * readNextPart call first calls closeLastPart, then reads the part's header lines. extractPart
 * then gives the shared stream to a ParamPart or a FilePart, whose PartInputStream consumes the
 * body and the following boundary. Parts must be taken in order, because they all read one stream.
 * finished is set by a closing boundary in the preamble or by the end of the stream.
 */
package com.raldanor.server.services.multipart;

import com.raldanor.server.utils.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Parses a multipart/form-data request (RFC 7578):
 * <code>
 * --boundary\r\n
 * Content-Disposition: form-data; name="field"[; filename="file"]\r\n
 * [Content-Type: type\r\n]
 * \r\n
 * body\r\n
 * --boundary
 * . . .
 * --boundary--
 * </code>
 * A part with a filename becomes a FilePart, whose content is read from the request as the caller
 * consumes it, any other a ParamPart. The request body is read no further than its declared length.
 */
class MultipartParser extends AbstractPartParser {

    /**
     * Compared with lower-cased header lines, so header names match in any case.
     */
    private static final String CONTENT_DISPOSITION = "content-disposition:";
    private static final String CONTENT_TYPE = "content-type:";
    /**
     * Given to a file part that has no Content-Type header.
     */
    private static final String DEFAULT_FILE_CONTENT_TYPE = "application/octet-stream";

    private final ServletInputStream in;
    private final String boundary;
    private final String encoding;
    private boolean finished;

    MultipartParser(final HttpServletRequest request, final long maxSize, final String contentType) throws IOException {
        super(request, maxSize);

        final String separator = extractBoundary(contentType);
        if (separator == null) {
            throw new IOException("Separation boundary was not specified in (" + contentType + ")");
        }
        // Boundary lines are "--" plus the parameter; the closing line adds "--" after it.
        boundary = "--" + separator;
        // UTF-8 when the request names no charset. This encoding decodes header lines and field
        // values, and it is passed to each ParamPart.
        encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : StandardCharsets.UTF_8.name();
        in = new BufferedServletInputStream(
                new LimitedServletInputStream(request.getInputStream(), ServerUtils.getContentLength(request)));

        // skips the preamble up to the first boundary
        String line;
        // Lines before the boundary form the preamble and are dropped. A body with no boundary
        // line at all throws IOException.
        do {
            line = readLine();
            if (line == null) {
                throw new IOException("Corrupted multipart data: the boundary was not found");
            }
        } while (!line.startsWith(boundary));
        // If the first boundary is already the closing one, there are no parts and readNextPart
        // returns null at once.
        finished = line.startsWith("--", boundary.length());
    }

    @Override
    public Part readNextPart() throws TruncatedPartException, IOException {
        // Settles the previous part first, so the stream should stand at the next part's headers.
        closeLastPart();
        if (finished) {
            return null;
        }

        // the previous part consumed its closing boundary and, after the last one, the rest of
        // the request
        String line = readLine();
        // An end of stream here ends the parsing without an error.
        if (line == null) {
            finished = true;
            return null;
        }
        final List<String> headers = new ArrayList<String>();
        // The headers end at the first empty line; the stream ending before it throws
        // TruncatedPartException.
        while (!line.isEmpty()) {
            headers.add(line);
            line = readLine();
            if (line == null) {
                throw new TruncatedPartException("Unexpected end of the request in the part headers");
            }
        }

        // Checked first, so the headers are formatted only when debug logging is on.
        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("part headers '%s'", headers));
        }

        return extractPart(headers);
    }

    /**
     * Builds the part described by its header lines. Its content is read from {@link #stream()}.
     */
    protected Part extractPart(final List<String> headers) throws IOException {
        // A later Content-Disposition line replaces an earlier one. Without any, both name and
        // filename are null.
        Map<String, String> disposition = new HashMap<String, String>();
        String contentType = null;
        for (final String line : headers) {
            final String lowerLine = line.toLowerCase();
            if (lowerLine.startsWith(CONTENT_DISPOSITION)) {
                disposition = extractDispositionParameters(line);
            } else if (lowerLine.startsWith(CONTENT_TYPE)) {
                contentType = extractContentType(line);
            }
        }

        final String name = disposition.get("name");
        final String filePath = disposition.get("filename");
        // No filename parameter makes a form field; the ParamPart constructor reads its whole
        // value at once.
        if (filePath == null) {
            return new ParamPart(name, stream(), boundary(), encoding);
        }

        // An empty filename is a file field left empty. A Windows client may send the whole path:
        // only its last element is the file name.
        final String fileName = filePath.isEmpty() ? null : filePath.substring(filePath.lastIndexOf('\\') + 1);
        // Example: filename "C:\docs\a.txt" gives fileName a.txt, while filePath keeps the value
        // as sent; only the backslash separates.
        final FilePart filePart = new FilePart(name, stream(), boundary(),
                contentType != null ? contentType : DEFAULT_FILE_CONTENT_TYPE, fileName, filePath);
        // Only file parts are recorded here; a ParamPart has already read its body by now.
        setLastFilePart(filePart);
        return filePart;
    }

    /**
     * @return the request body stream
     */
    protected ServletInputStream stream() {
        return in;
    }

    /**
     * @return the boundary line separating the parts, "--" included
     */
    protected String boundary() {
        return boundary;
    }

    /**
     * Extracts the media type of a Content-Type header line, in lower case. For example,
     * "Content-Type: Text/Plain; charset=x" gives "text/plain".
     *
     * @return the media type, or null if the line has none
     */
    protected String extractContentType(final String line) {
        // The text after the first colon. A line with no colon keeps the whole line, since indexOf
        // gives -1 and 0 is used.
        String type = line.substring(line.indexOf(':') + 1);
        final int end = type.indexOf(';');
        if (end != -1) {
            type = type.substring(0, end);
        }
        type = type.trim().toLowerCase();
        return type.isEmpty() ? null : type;
    }

    /**
     * Example: multipart/form-data; boundary="abc" gives abc.
     *
     * @return the boundary parameter of a content type, or null without one
     */
    private static String extractBoundary(final String contentType) {
        // Searched in lower case, so the parameter name matches in any case while the value keeps
        // its own case; the last occurrence wins.
        final int index = contentType.toLowerCase().lastIndexOf("boundary=");
        if (index == -1) {
            return null;
        }
        String value = contentType.substring(index + "boundary=".length());
        // A quoted value runs to the closing quote, or to the end without one, and keeps any ';'
        // inside it. An unquoted value stops at the next ';'.
        if (value.startsWith("\"")) {
            final int end = value.indexOf('"', 1);
            value = value.substring(1, end != -1 ? end : value.length());
        } else if (value.indexOf(';') != -1) {
            value = value.substring(0, value.indexOf(';'));
        }
        value = value.trim();
        // An empty boundary counts as none, so the constructor throws.
        return value.isEmpty() ? null : value;
    }

    /**
     * Example: Content-Disposition: form-data; name="f"; filename="a;b.txt" gives {name=f,
     * filename=a;b.txt}. Parameter names are in lower case.
     */
    private static Map<String, String> extractDispositionParameters(final String line) {
        final Map<String, String> parameters = new HashMap<String, String>();
        final String text = line.substring(line.indexOf(':') + 1);
        // the disposition type comes before the first ';'
        int next = text.indexOf(';');
        // Each round reads one key=value pair after the ';' at next, until no ';' is left.
        while (next != -1) {
            final int equals = text.indexOf('=', next);
            // A trailing segment without '=' ends the scan; the pairs read so far are kept.
            if (equals == -1) {
                break;
            }
            final String key = text.substring(next + 1, equals).trim().toLowerCase();
            int start = equals + 1;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
            final String value;
            if (start < text.length() && text.charAt(start) == '"') {
                int close = text.indexOf('"', start + 1);
                if (close == -1) {
                    close = text.length();
                }
                value = text.substring(start + 1, close);
                // The next separator is searched after the closing quote, so a ';' inside quotes
                // is not taken for one.
                next = text.indexOf(';', close);
            } else {
                next = text.indexOf(';', start);
                value = text.substring(start, next != -1 ? next : text.length()).trim();
            }
            // A repeated key keeps its last value.
            parameters.put(key, value);
        }
        return parameters;
    }

    /**
     * @return the next line of the request without its line break, or null at the end of the
     *         request
     */
    private String readLine() throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int read;
        // Reads 1 KiB pieces until a piece ends with a newline, so a longer line is joined from
        // several pieces.
        while ((read = in.readLine(buf, 0, buf.length)) != -1) {
            line.write(buf, 0, read);
            if (buf[read - 1] == '\n') {
                break;
            }
        }
        // A last line without a newline is still returned; null comes only when nothing at all was
        // left.
        if (read == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(encoding);
        // LF is stripped, then CR, so both CRLF and a bare LF end a line.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
