/*
 * Base for replies to an upload client. Subclasses supply the error format and default content
 * type, and all output goes through UploadUtils.writeResponse on the response passed in. get
 * chooses the subclass from the client type.
 */
package com.raldanor.server.upload;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

abstract class ClientReply {

    private final HttpServletResponse resp;

    ClientReply(HttpServletResponse resp) {
        this.resp = resp;
    }

    public void success() throws IOException {
        // Sends a null body with a fixed text/plain type instead of using getDefaultContentType.
        message(HttpServletResponse.SC_OK, null, "text/plain");
    }

    void success(String message) throws IOException {
        message(HttpServletResponse.SC_OK, message);
    }

    void message(int statusCode, String info) throws IOException {
        message(statusCode, info, getDefaultContentType());
    }

    void message(int statusCode, String info, String contentType) throws IOException {
        UploadUtils.writeResponse(resp, statusCode, contentType, info);
    }

    public abstract void error(int code, String title, String error) throws IOException;

    abstract String getDefaultContentType();

    public static ClientReply get(ClientType clientType, HttpServletResponse resp) {
        final ClientReply creply;
        switch(clientType) {
        case FineUploader:
            creply = new FineUploaderClientReply(resp);
            break;
        // Any type other than FineUploader, Applet included, gets the applet reply. A null
        // clientType throws NullPointerException from the switch.
        default:
            creply = new AppletClientReply(resp);
            break;
        }
        return creply;
    }
}
