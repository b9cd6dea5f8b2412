/*
 * Reply writer for the Fine Uploader client. It sends JSON-shaped bodies with text/plain as the
 * content type.
 */
package com.raldanor.server.upload;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

class FineUploaderClientReply extends ClientReply {

    FineUploaderClientReply(HttpServletResponse resp) {
        super(resp);
    }

    @Override
    public void error(int code, String title, String error)
            throws IOException {
        // escaped so the message can be embedded as a JSON string
        final String msg = (title + ": " + error).replace("\\", "\\\\")
                .replace("\"", "\\\"");
        // Every error sets preventRetry to true and carries the status code given by the caller.
        super.message(code, "{\"success\": false, " + "\"error\": \"" + msg
                + "\", \"preventRetry\": true}");
    }

    @Override
    public void success() throws IOException {
        // Replaces the base class's empty 200 body with a JSON success flag sent under the default
        // content type.
        super.success("{\"success\": true}");
    }

    @Override
    String getDefaultContentType() {
        return "text/plain";
    }
}
