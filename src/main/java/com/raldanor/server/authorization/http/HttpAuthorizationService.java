/*
 * Authorizes a request from a user name the web server has already authenticated, so no password
 * is ever sent on. init reads the name from a configured header or the servlet remote user, and
 * records an error when HTTP authentication is switched off or no name arrives. writeUserData
 * later feeds that name to the ef.auth script under bin() on standard input.
 */
package com.raldanor.server.authorization.http;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;

public class HttpAuthorizationService extends AbstractAuthorizationService {

    private static final String AUTH_EXEC = "ef.auth ";
    private static final String HEADER_VAR_NAME = "authority.http.header";

    private static final String DEFAULT_LOGIN = "<ef:error xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">\n"
            + "  <ef:title>HTTP Authentication Error</ef:title>\n" +
            "  <ef:message>The Web Server should require HTTP Authentication!</ef:message>\n" +
            "</ef:error>";

    public HttpAuthorizationService(String name) {
        super(name);
    }

    @Override
    public void init(String uri, HttpServletRequest request) {
        super.init(uri, request);
        setURI(uri);
        setEnv("EF_AGENT", uriToAgent());

        // Boolean.valueOf returns true only for the text "true", in any case, so an unset or
        // misspelled EF_HTTP_AUTHENTICATION leaves the request in error.
        boolean httpAuthAllowed = Boolean.valueOf(Utils.getProperty("EF_HTTP_AUTHENTICATION"));

        if (httpAuthAllowed) {
            final String httpUser = extractUserName(request);
            if (!Utils.isVoid(httpUser)) {
                // The password and third field are empty because the web server did the checking,
                // and only the name reaches the script.
                setUser(new User(httpUser, "", ""));
            } else {
                setError(true);
            }
        } else {
            setError(true);
        }

        setEnv("EF_CONTEXT", "os");
        setEnv("_password", "");
    }

    @Override
    public String toString() {
        return "HttpAuthorizationService";
    }

    @Override
    protected String createCommandScript() {
        return bin() + AUTH_EXEC;
    }

    @Override
    protected void writeUserData(final Process process) throws IOException {
        final User user = getUser();
        final OutputStream output = process.getOutputStream();
        if (output != null) {
            final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));
            try {
                // The name is terminated by a NUL character, the same terminator the operating
                // system service puts after each of its fields.
                out.write(user.getUsername() + "\0");
                out.flush();
            } finally {
                out.close();
            }
            // mask the password once the user data has been written
            user.setPassword("xxxxxx");
        }
    }

    /**
     * A non-empty authority.http.header property wins; for example, if it is set to X-User, the
     * name comes from that header. Otherwise getRemoteUser is used, and a null or empty result
     * from either makes init record an error.
     */
    private String extractUserName(final HttpServletRequest request) {
        final String headerName = Utils.getProperty(HEADER_VAR_NAME);
        final String httpUser;
        if (!Utils.isVoid(headerName)) {
            httpUser = request.getHeader(headerName);
        } else {
            httpUser = request.getRemoteUser();
        }
        return httpUser;
    }

    @Override
    protected String createDefaultLogin() {
        return DEFAULT_LOGIN;
    }

}
