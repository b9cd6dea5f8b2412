/*
 * Reply writer for the applet client. Errors are sent as the body built by
 * UploadUtils.createError, and text/xml is the default content type.
 */
package com.raldanor.server.upload;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

class AppletClientReply extends ClientReply {

    AppletClientReply(HttpServletResponse resp) {
        super(resp);
    }

    @Override
    public void error(int code, String title, String error) throws IOException {
        message(code, UploadUtils.createError(title, error));
    }

    @Override
    String getDefaultContentType() {
        return "text/xml";
    }
}
