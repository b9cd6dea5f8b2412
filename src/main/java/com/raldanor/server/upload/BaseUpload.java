/*
 * Servlet base for upload endpoints. Every POST first binds the request and response to the shared
 * context and then resolves the user from the request. A request with no user or a void username
 * gets a 403 error body and never reaches the subclass; any other request is handed to post.
 * doPost is final, so subclasses cannot skip this check and implement post instead.
 */
package com.raldanor.server.upload;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
abstract class BaseUpload extends HttpServlet {

    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        ContextUtils.getContext().setRequest(req);
        ContextUtils.getContext().setResponse(resp);
        final User user = ServerUtils.getUserFrom(req);
        if (user == null || Utils.isVoid(user.getUsername())) {
            /* Not logged user */
            log().error("No user associated to request");
            UploadUtils.writeResponse(resp, HttpServletResponse.SC_FORBIDDEN,
                    UploadUtils.createError("Unathorized Access",
                            "You must login to use this service"));
        } else {
            // The guard avoids building the formatted string when debug logging is off.
            if (log().isDebugEnabled()) {
                log().debug(
                        String.format("Calling (%s) post as user (%s)", this
                                .getClass().getSimpleName(), user.getUsername()));
            }
            post(req, resp);
        }
    }

    protected abstract void post(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException ;

    protected final Log log() {
        return LogFactory.getLog(getClass());
    }
}
