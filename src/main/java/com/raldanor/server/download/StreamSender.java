/*
 * Base for download senders: it keeps one DownloadService and reads all request data through it,
 * including log, request ID, file, servlet URI, length, offset, attributes, session cookie and
 * streaming flag. It reports failures by setting the service's error flag and message. Callers use
 * send, which is final, traced with a tag built from toString, and delegates to the subclass's
 * sendImpl. Subclasses also supply type, which appears in toString.
 */
package com.raldanor.server.download;

import com.raldanor.common.utils.log.Log;
import com.raldanor.timing.Traced;

import java.io.InputStream;

abstract class StreamSender {

    /**
     * Header names that subclasses write into the outgoing request; the last two are custom
     * headers carrying the request ID and file offset.
     */
    final static String REFERER_HEADER             = "Referer";

    final static String HTTP_AUTHENTICATION_HEADER = "Authorization";

    final static String REQUEST_COOKIE_HEADER      = "Cookie";

    final static String DOWNLOAD_REQUEST_UID_HEADER = "EFDownloadID";

    final static String ACTUAL_FILE_OFFSET_HEADER  = "FileOffset";

    /**
     * All state lives in the service, and the sender holds no other fields.
     */
    private final DownloadService service;

    StreamSender(final DownloadService service) {
        this.service = service;
    }

    Log getLog() {
        return this.service.getLog();
    }

    String getReqID() {
        return this.service.getReqID();
    }

    String getFile() {
        return this.service.getFile();
    }

    void setError(final boolean error) {
        this.service.setError(error);
    }

    void setErrorMessage(final String msg) {
        this.service.setErrorMessage(msg);
    }

    String downloadServletURI() {
        return this.service.getDownloadServletURI();
    }

    long fileLength() {
        return this.service.getFileLength();
    }

    boolean hasAttribute(final String key) {
        return this.service.hasAttribute(key);
    }

    String getAttribute(final String key) {
        // The attribute is cast to String, so a non-string value throws ClassCastException.
        return (String) this.service.getAttribute(key);
    }

    String sessionId2Cookie() {
        return this.service.sessionId2Cookie();
    }

    long getOffset() {
        return this.service.getOffset();
    }

    /**
     * Return <code>true</code> if the stream has to be sent back in streaming
     * form
     */
    boolean isStreaming() {
        return this.service.isStreaming();
    }

    @Traced(tag = "{$this.toString()}")
    final void send(final InputStream stream) {
        this.sendImpl(stream);
    }

    /**
     * @see com.raldanor.server.download.StreamSender#send(java.io.InputStream)
     */
    abstract void sendImpl(InputStream stream);

    /**
     * @return the sender type
     */
    abstract String type();

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // Reports the service's file length, not a count of bytes actually written; for example,
        // "1024 bytes sent via socket".
        return String.format("%d bytes sent via %s", this.fileLength(), this.type());
    }
}
