/*
 * Shared base for download managers. It reads download settings from properties and request
 * parameters, works out the spooler URI and file to serve, and sets the response content type.
 * Each request parameter is accepted under its plain name or with a leading underscore, and each
 * lookup tries the plain name first. Buffer sizes, sleep times and mimetype mappings are re-read
 * from properties on each call. The hidden-file flag and the spooler repository are fixed at
 * construction.
 */
package com.raldanor.server.download;

import static com.raldanor.common.utils.Utils.getProperty;
import static com.raldanor.common.utils.Utils.isTrue;
import static com.raldanor.common.utils.Utils.isVoid;
import static com.raldanor.common.utils.Utils.locate;
import static com.raldanor.server.RaldaNorURLConnection.guessContentTypeFromName;

import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractDownloadManager implements DownloadManager {

    protected static final String SPOOLER = "spooler";
    protected static final String FILE = "file";
    protected static final String STREAMING = "streaming";
    protected static final String OFFSET = "offset";
    protected static final String FILESIZE = "size";
    protected static final String KEEP_ALIVE = "keepalive";
    protected static final String PLUGIN = "_plugin";
    /**
     * Holds each download parameter name and its underscore variant, plus _plugin alone, 13 names
     * in all; the static block fills it once when the class loads.
     */
    protected static final Set<String> DOWNLOAD_PARAMETERS = new HashSet<String>();

    private static final String UNDERSCORE = "_";

    private boolean allowHiddenFileDownload = false;
    /**
     * Starts at the default and keeps the last successfully parsed value, which readBufferSize
     * returns when the property is not a number.
     */
    private int readBufferSize = DEFAULT_READ_BUFFER_SIZE;
    private int writeBufferSize = -1;
    private final SpoolerRepository itsSpoolerRepository;
    /**
     * Volatile so the unlocked comparison in the mapping getters sees the latest property text
     * written under the lock.
     */
    private volatile String mimetypesText = "";
    private volatile String mimetypesOctet = "";
    private Set<String> mimetypesTextSet = new HashSet<String>();
    private Set<String> mimetypesOctetSet = new HashSet<String>();
    private final Object mimetypesTextLock = new Object();
    private final Object mimetypesOctetLock = new Object();

    static {
        DOWNLOAD_PARAMETERS.add(SPOOLER);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + SPOOLER);
        DOWNLOAD_PARAMETERS.add(FILE);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + FILE);
        DOWNLOAD_PARAMETERS.add(STREAMING);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + STREAMING);
        DOWNLOAD_PARAMETERS.add(OFFSET);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + OFFSET);
        DOWNLOAD_PARAMETERS.add(FILESIZE);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + FILESIZE);
        DOWNLOAD_PARAMETERS.add(KEEP_ALIVE);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + KEEP_ALIVE);
        DOWNLOAD_PARAMETERS.add(PLUGIN);
    }

    protected AbstractDownloadManager() {
        itsSpoolerRepository = locate(SpoolerRepository.class);
        // Read once here; later changes to the property do not affect this instance.
        allowHiddenFileDownload = isTrue(getProperty(ALLOW_HIDDEN_FILE_DOWNLOAD));

        // The three results are discarded, but the calls parse the properties now, so a
        // non-numeric value makes the constructor throw NumberFormatException.
        streamSleepTime();
        streamSleepTimeData();
        streamInactivityTimeout();
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    protected SpoolerRepository spoolerRepository() {
        return itsSpoolerRepository;
    }

    @Override
    public boolean recognizeRequestSequence(final HttpServletRequest request) {
        return false;
    }

    protected boolean allowHiddenFileDownload() {
        return allowHiddenFileDownload;
    }

    protected boolean isValidFilePath(final String file) {
        if (file == null) {
            return false;
        }
        // Splits on both slash and backslash and rejects any segment that trims to two dots:
        // a/../b, a\..\b and a/ .. /b all fail, while a/..b passes and an empty string is
        // accepted.
        for (final String segment : file.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    protected long streamSleepTime() {
        final String tmp = getProperty(EF_DOWNLOAD_STREAM_SLEEP_TIME, String.valueOf(DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME));
        // The property is in seconds and the result in milliseconds: the default 5 gives 5000.
        return Long.parseLong(tmp) * 1000;
    }

    protected long streamSleepTimeData() {
        final String tmp = getProperty(EF_DOWNLOAD_STREAM_SLEEP_TIME_DATA, String.valueOf(DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME_DATA));
        final long sleepTime = Long.parseLong(tmp);
        // No seconds conversion here, so the value is used as is; a negative setting falls back to
        // the default 750, while zero is kept.
        return (sleepTime < 0l) ? DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME_DATA : sleepTime;
    }

    protected long streamInactivityTimeout() {
        final String tmp = getProperty(EF_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT, String.valueOf(DEFAULT_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT));
        // Converts seconds to milliseconds, so the default 300 gives 300000.
        return Long.parseLong(tmp) * 1000;
    }

    protected boolean isStreaming(final HttpServletRequest request) {
    	boolean isStreaming = isTrue(request.getParameter(STREAMING));
        // The underscore variant is consulted whenever the plain one is not true, so
        // streaming=false with _streaming=true still counts as streaming.
        if (!isStreaming) {
        	isStreaming = isTrue(request.getParameter(UNDERSCORE + STREAMING));
        }
        return isStreaming;
    }

    protected long fileSize(final HttpServletRequest request) {
        long fileSize;
        try {
            // A missing parameter throws a NullPointerException on trim, and a non-number throws a
            // NumberFormatException. Both are caught, the underscore variant is tried the same
            // way, and -1 means no usable size.
            fileSize = Long.parseLong(request.getParameter(FILESIZE).trim());
        } catch (final Exception e) {
            try {
                fileSize = Long.parseLong(request.getParameter(UNDERSCORE + FILESIZE).trim());
            } catch (final Exception e1) {
                fileSize = -1l;
            }
        }
        return fileSize;
    }

    protected boolean rawStreaming(final HttpServletRequest request) {
        String keepAlive = request.getParameter(KEEP_ALIVE);
	    if (isVoid(keepAlive)) {
            keepAlive = request.getParameter(UNDERSCORE + KEEP_ALIVE);
        }
        // Raw streaming is the default: only a true keepalive value turns it off, and the
        // underscore variant counts only when the plain one is void.
        return !isTrue(keepAlive);
    }

    protected long streamingOffset(final HttpServletRequest request) {
        String offset = request.getParameter(OFFSET);
        if (isVoid(offset)) {
            offset = request.getParameter(UNDERSCORE + OFFSET);
        }
        return convertOffset(offset);
    }

    protected long convertOffset(final String offset) {
        // Void input gives 0, and so does non-numeric input, which is only logged at debug level;
        // negative numbers pass through unchanged, so -10 stays -10.
        long fileOffset = 0;
        if (!isVoid(offset)) {
            try {
                fileOffset = Long.parseLong(offset);
            } catch (final NumberFormatException nfe) {
                getLog().debug("Offset not a number.", nfe);
                fileOffset = 0;
            }
        }
        return fileOffset;
    }

    protected boolean retrieveSpoolerUriFile(final HttpServletRequest req, final HttpServletResponse resp,
            final StringBuffer spoolerUri, final StringBuffer file) throws IOException {

        boolean result = false;
        // Both buffers are appended to, not replaced, so callers need to pass empty ones. When a
        // spooler parameter is present but no file parameter, the URI is still appended while
        // false is returned.
        if ((spoolerUri != null) && (file != null)) {
            String spoolerDirectory = req.getParameter(SPOOLER);
            if (isVoid(spoolerDirectory)) {
                spoolerDirectory = req.getParameter(UNDERSCORE + SPOOLER);
            }
            if (!isVoid(spoolerDirectory)) {
                final String uri = spoolerDirectory.startsWith("spooler://") ? spoolerDirectory : "spooler://" + spoolerDirectory;
                spoolerUri.append(uri);
                String fileParam = req.getParameter(FILE);
                if (isVoid(fileParam)) {
                    fileParam = req.getParameter(UNDERSCORE + FILE);
                }
                if (!isVoid(fileParam)) {
                    file.append(fileParam);
                    result = true;
                }
            } else {
                // When no spooler parameter is present, path info is split at the last "/". For
                // example, "/dir/sub/out.txt" gives URI "spooler:///dir/sub" and file "out.txt".
                String pathinfo = req.getPathInfo();
                if (pathinfo != null) {
                    pathinfo = req.getPathInfo().substring(1);
                    final int i = pathinfo.lastIndexOf("/");
                    String uri = pathinfo;
                    // When no slash follows the leading one, i is -1, so the whole remainder
                    // serves as both the URI part and the file name. A path info of only a slash
                    // yields empty values and still returns true.
                    if (i > 0) {
                        uri = pathinfo.substring(0, i);
                    }
                    spoolerUri.append("spooler:///").append(uri);
                    file.append(pathinfo.substring(i + 1));
                    result = true;
                }
            }
            if (!result) {
                getLog().error("The request doesn't contain download parameters");
            }
        }
        return result;
    }

    protected int readBufferSize() {
        final String tmp = getProperty(READ_BUFFER_SIZE, DEFAULT_READ_BUFFER_SIZE_STR);
        try {
            // On a parse error the field keeps its previous value, initially 8192, and that value
            // is returned.
            readBufferSize = Integer.parseInt(tmp);
        } catch (final NumberFormatException nfe) {
            getLog().error("Invalid Download read buffer size (" + tmp + ")", nfe);
        }
        return readBufferSize;
    }

    protected int writeBufferSize() {
        final String tmp = getProperty(WRITE_BUFFER_SIZE, "-1");
        try {
            // Defaults to -1 when the property is absent; on a parse error the previous value,
            // initially -1, is returned.
            writeBufferSize = Integer.parseInt(tmp);
        } catch (final NumberFormatException nfe) {
            getLog().error("Invalid Download write buffer size (" + tmp + ")", nfe);
        }
        return writeBufferSize;
    }

    /**
     * Internet Explorer workaround: for plain-text streaming responses, adds an inline Content-Disposition
     * whose file name ends with a .txt extension.
     */
    private void hackStreamingHeader4Explorer(final HttpServletResponse resp, final String file, final String contentType) {
        if (file == null || contentType == null || resp == null) {
            return;
        }
        if (contentType.equalsIgnoreCase("text/plain")) {
            // For example, log.txt gives inline; filename=log.txt; and out.log gives inline;
            // filename=out.log.txt; as the header value.
            final String ext = file.endsWith(".txt") ? ";" : ".txt;";
            resp.addHeader("Content-Disposition", "inline; filename=" + file + ext);
        }
    }

    protected void setContentType(final HttpServletResponse resp, final String file, final boolean streaming, final Spooler spooler) {
        String contentType = guessContentTypeFromName(file, spooler);
        // An unguessed type is forced to text/plain only when streaming.
        if (isVoid(contentType) && streaming) {
            getLog().debug("Streaming is ON - forcing the content-type to (text/plain)");
            contentType = "text/plain";
        }

        String finalContentType;
        // The text mapping is checked before the octet one, so a type listed in both properties is
        // sent as text/plain.
        if (getMimetypesMappingText().contains(contentType)) { // content type configured to be interpreted as a text
            finalContentType = "text/plain";
        } else if (getMimetypesMappingOctet().contains(contentType)) {  // treat the content type as octet-stream
            finalContentType = "application/octet-stream";
        } else {                                                // send the computed content type
            finalContentType = contentType;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Guessed content-type(%s), final content-type (%s) for file(%s)",
                    contentType, finalContentType, file));
        }

        resp.setContentType(finalContentType);

        // Uses the final type, so a type mapped to text through the property also gets the inline
        // header when streaming.
        if (streaming){
        	hackStreamingHeader4Explorer(resp, file, finalContentType);
        }
    }

    private Set<String> getMimetypesMappingText(){
        // The property is read again on each call, and the set is rebuilt only when its text
        // differs from the cached copy.
        final String newMimetypeMapping = getProperty(MIMETYPE_MAPPING_TEXT, "");
        if (!mimetypesText.equals(newMimetypeMapping)){
            synchronized(mimetypesTextLock){
                // The text is checked again under the lock, so concurrent callers that saw the
                // same change build the set once. The set is assigned before the volatile text, so
                // a thread that sees the new text also sees the new set.
                if (!mimetypesText.equals(newMimetypeMapping)) {
                    mimetypesTextSet = splitAsSet(newMimetypeMapping, ",");
                    mimetypesText = newMimetypeMapping;
                }
            }
        }
        return mimetypesTextSet;
    }

    private Set<String> splitAsSet(final String propValue, final String regex) {
        final Set<String> tokenSet = new HashSet<String>();
        // Tokens are trimmed and blanks dropped: " text/csv, ,application/json " gives text/csv
        // and application/json.
        final String ss[]=propValue.split(regex);
        for (final String token : ss) {
            final String normToken = token.trim();
            if (normToken.length() > 0) {
                tokenSet.add(normToken);
            }
        }
        return tokenSet;
    }


    private Set<String> getMimetypesMappingOctet(){
        final String newMimetypeMapping = getProperty(MIMETYPE_MAPPING_OCTETSTREAM, "");
        if (!mimetypesOctet.equals(newMimetypeMapping)){
            synchronized(mimetypesOctetLock){
                if (!mimetypesOctet.equals(newMimetypeMapping)) {
                    mimetypesOctetSet = splitAsSet(newMimetypeMapping, ",");
                    mimetypesOctet = newMimetypeMapping;
                }
            }
        }
        return mimetypesOctetSet;
    }
}
