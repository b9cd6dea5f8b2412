/*
 * Authenticates a user name and password taken from the request by handing them to the ef.auth
 * script under bin(). init stores both on a User and sets the script environment. writeUserData
 * sends them as NUL-terminated fields and then masks the password. createDefaultLogin assembles
 * the login form from small overridable pieces.
 */
package com.raldanor.server.authorization.os;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides support for the operating system level authentication.
 */
public class OperatingSystemAuthorizationService extends AbstractAuthorizationService {

	protected static final String SPACE = " ", CLOSE_ANGLE_BRACKET = ">";
	protected static final String OPENING = "<ef:login"; // <ef:login
	protected static final String TITLE = "title=\"Login to the operating system\"";
	protected static final String CREDENTIALS = "  <ef:signature label=\"Username:\" type=\"text\" id=\"_username\"/>\n" +
			"  <ef:signature label=\"Password:\" type=\"password\" id=\"_password\"/>";
	protected static final String CLOSURE = "</ef:login>";
	private static final String AUTH_EXEC = "ef.auth ";


	/**
	 * Creates a new {@code OperatingSystemAuthorizationService} instance with
	 * the given {@code name}.
	 *
	 * @param name the name used to identify the authority serviced by this
	 *            service
	 */
	public OperatingSystemAuthorizationService(final String name) {
		super(name);
	}

	/**
	 * Returns the name used to identify this service: {@code OperatingSystemAuthorizationService}
	 *
	 * @return the name used to identify this service
	 */
	@Override
	public String toString() {
		return "OperatingSystemAuthorizationService";
	}

	@Override
	protected String createCommandScript() {
		return bin() + AUTH_EXEC;
	}

	@Override
	protected String createDefaultLogin() {
		// Subclasses can replace any single piece. With the defaults, the result is the ef:login
		// start tag with title and namespace, then the two signature lines for _username and
		// _password, then the closing tag on its own line.
		return createOpening() + SPACE + createTitle() + SPACE + createNameSpace() + CLOSE_ANGLE_BRACKET + "\n" + createCredentials() + "\n" + createClosure();
	}

	protected String createOpening() {
		return OPENING;
	}

	protected String createTitle() {
		return TITLE;
	}

	protected String createNameSpace() {
		return "xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"";
	}

	protected String createCredentials() {
		return CREDENTIALS;
	}

	protected String createClosure() {
		return CLOSURE;
	}

	@Override
	public void init(final String uri, final HttpServletRequest request) {
		super.init(uri, request);
		setURI(uri);
		setEnv("EF_AGENT", uriToAgent());
		final String userName = request.getParameter("_username");
		// A rejected name records a message only when it is non-empty, but the error flag is set
		// either way, so a missing name also fails.
		if (isAllowed(userName)) {
			final String password = request.getParameter("_password");
			setUser(new User(userName, password, ""));
		} else {
			if (!Utils.isVoid(userName)) {
				addErrorMessage(String.format("Username '%s' is invalid", userName), this + ".init");
				getLog().info("Username (" + userName + ") is not allowed");
			}
			setError(true);
		}
		setEnv("EF_CONTEXT", name());
		// The password itself reaches the script through standard input in writeUserData.
		setEnv("_password", "");
	}

	@Override
	protected void writeUserData(final Process process) throws IOException {
		final User user = getUser();
		final OutputStream output = process.getOutputStream();
		if (output != null) {
			final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));
			try {
				// For user alice with password pw, the script reads "alice\0pw\0"; the User's
				// password is then replaced by "xxxxxx", but only when an output stream was
				// available.
				out.write(user.getUsername() + "\0" + user.getPassword() + "\0");
				out.flush();
			} finally {
				out.close();
			}
			// mask the password once the user data has been written
			user.setPassword("xxxxxx");
		}
	}

}
