/*
 * Sends a download by handing the stream straight to RemoteDownloadManager.handleAgentRequest,
 * together with the request ID, the offset and a content length string.
 */
package com.raldanor.server.download;

import java.io.IOException;
import java.io.InputStream;

class DirectStreamSender extends StreamSender {

    private final RemoteDownloadManager downloadManager;

    DirectStreamSender(final DownloadService service, final RemoteDownloadManager downloadManager) {
        super(service);
        this.downloadManager = downloadManager;
    }

    @Override
    void sendImpl(final InputStream stream) {
        try {
            downloadManager.handleAgentRequest(getReqID(), String.valueOf(getOffset()), stream, getContentLength());
            if (getLog().isDebugEnabled()) {
                getLog().debug("Request ID (" + getReqID() + ") - file (" + getFile() + ") sent successfully");
            }
        } catch (final IOException ioe) {
            // The IOException is not rethrown; it is logged and recorded through setError and
            // setErrorMessage for the caller to inspect.
            if (getLog().isErrorEnabled()) {
                getLog().error("Request ID (" + getReqID() + ") - URL (" + downloadServletURI() + ") - file (" + getFile() + ") - IOException", ioe);
            }
            setError(true);
            setErrorMessage(ioe.getMessage());
        }
    }

    private String getContentLength() {
        // Streaming gives -1, a positive known length gives its decimal text, and a length of zero
        // or less gives null.
        if (isStreaming()) {
            return "-1";
        } else if (fileLength() > 0) {
            return String.valueOf(fileLength());
        }
        return null;
    }

    @Override
    String type() {
        return "direct";
    }
}
