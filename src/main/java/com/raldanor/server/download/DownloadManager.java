package com.raldanor.server.download;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DownloadManager {

    String READ_BUFFER_SIZE = "ef.download.read.buffer.size";
    String WRITE_BUFFER_SIZE = "ef.download.write.buffer.size";
    String MIMETYPE_MAPPING_TEXT = "ef.download.mimetype.mapping.text";
    String MIMETYPE_MAPPING_OCTETSTREAM = "ef.download.mimetype.mapping.octetstream";

    int DEFAULT_WRITE_BUFFER_SIZE = 8192;
    int DEFAULT_READ_BUFFER_SIZE = 8192;
    /**
     * Must match DEFAULT_READ_BUFFER_SIZE, because it is the string default for the read-size
     * property.
     */
    String DEFAULT_READ_BUFFER_SIZE_STR = "8192";

    /**
     * The time to wait between accesses to a streaming file without any new data.
     */
    String EF_DOWNLOAD_STREAM_SLEEP_TIME = "ef.download.stream.sleep.time";

    /**
     * Seconds. AbstractDownloadManager multiplies it by 1000.
     */
    long DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME = 5;

    /**
     * The time to wait between accesses to a streaming file when new data is available.
     */
    String EF_DOWNLOAD_STREAM_SLEEP_TIME_DATA = "ef.download.stream.sleep.time.data";

    /**
     * Used without conversion. It also replaces a negative configured value.
     */
    long DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME_DATA = 750;

    /**
     * The time of inactivity to wait before disconnecting a client from a streaming file.
     */
    String EF_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT = "ef.download.stream.inactivity.timeout";

    /**
     * Seconds. AbstractDownloadManager multiplies it by 1000.
     */
    long DEFAULT_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT = 300;

    /**
     * The time of inactivity to wait before disconnecting a client
     */
    long DEFAULT_INACTIVITY_TIME = 300;

    String ALLOW_HIDDEN_FILE_DOWNLOAD = "ef.allow.hidden.file.download";

    void executeDownload(final HttpServletRequest request, final HttpServletResponse response) throws IOException;

    boolean recognizeRequestSequence(final HttpServletRequest request);

}
