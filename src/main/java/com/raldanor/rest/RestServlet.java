/*
 * Serves JAX-RS requests through CXF, first wrapping each GET, POST, PUT and DELETE request in a
 * RestHttpServletRequest and storing the request and response in the shared context before
 * delegating. On init it registers itself with the LicenseManager, which then calls isRequested to
 * decide per request whether a REST license is needed. A request needs one when it targets /rest
 * outside /rest/monitor and is not judged a browser call, or when it is a /download carrying a
 * Bearer token.
 */
package com.raldanor.rest;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.timing.Traced;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;

public class RestServlet extends CXFNonSpringJaxrsServlet implements
		LicensedComponent {

	@Override
	public void init() throws ServletException {
		super.init();
		// Runs after super.init(), so registration happens only once CXF initialization has
		// returned without throwing.
		Utils.locate(LicenseManager.class).register(this);
		RestUtils.log().info("Registered as a LicensedComponent");
	}

	@Traced
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		RestUtils.log().debug("START");
		// getRequest must run before delegating so that code reading the context during dispatch
		// sees the wrapped request.
		super.doPost(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	private static HttpServletRequest getRequest(
			HttpServletRequest request, HttpServletResponse response) {
		// An already wrapped request is reused, so repeated dispatch never wraps twice.
		if (!(request instanceof RestHttpServletRequest)) {
			request = new RestHttpServletRequest(request);
		}
		ContextUtils.getContext().setRequest(request);
		ContextUtils.getContext().setResponse(response);
		return request;
	}

	@Traced
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		RestUtils.log().debug("START");
		super.doGet(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	@Traced
	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		RestUtils.log().debug("START");
		super.doDelete(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	@Traced
	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		RestUtils.log().debug("START");
		super.doPut(getRequest(request, response), response);
		RestUtils.log().debug("END");
	}

	@Override
	public boolean isRequested(HttpServletRequest request) {
		// Example: a browser calling /rest/users from a page on this site needs no license, while
		// the same call from a script, or from the Swagger UI page, does.
		boolean required =
			(RestUtils.isREST(request)
				&& isNotAdminEndpoint(request) && isNotBrowser(request)
			) || isRestDownload(request);
		RestUtils.log().debug(String.format("Did %s%s require a REST license? %b",
				request.getServletPath(),
				request.getPathInfo(),
				required));
		return required;
	}

	private boolean isNotBrowser(HttpServletRequest request) {
		// A browser still counts as non-browser when the Referer is the Swagger UI page or points
		// outside this site; a missing or empty Referer counts as matching.
		return DetectBrowser.parse(request).isNotBrowser()
		|| (referrerIsSwaggerUI(request))
		|| !referrerMatches(request);
	}

	private boolean referrerMatches(HttpServletRequest request) {
		String referrer = request.getHeader("Referer");
		if (referrer != null && !referrer.isEmpty()) {
			return referrer.startsWith(getSiteURL(request));
		}
		return true;
	}

	private String getSiteURL(HttpServletRequest request) {
		StringBuilder buffer = new StringBuilder(request.getScheme());
		buffer.append("://").append(request.getServerName());
		int port = request.getServerPort();
		if (port != 80 && port != 443) {
			buffer.append(":").append(port);
		}
		buffer.append(request.getContextPath());
		return buffer.toString();
	}

	private boolean referrerIsSwaggerUI(HttpServletRequest request) {
		String swaggerUI = String.format("%s/docs/rest/swagger.html", getSiteURL(request));
		// Exact match only, so a Referer with a query string or fragment does not count as Swagger
		// UI.
		return swaggerUI.equals(request.getHeader("Referer"));
	}

	private boolean isNotAdminEndpoint(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// A null pathInfo is formatted as "null", which leaves the prefix check unaffected.
		String path = String.format("%s%s", servletPath, pathInfo);
		return !path.startsWith("/rest/monitor");
	}

	private boolean isRestDownload(HttpServletRequest request) {
		final String authorization = request.getHeader("Authorization");
		// The prefix check is case-sensitive and requires the space after "Bearer".
		return RestUtils.isDownload(request)
				&& StringUtils.isNotEmpty(authorization)
				&& authorization.startsWith("Bearer ");
	}

	@Override
	public String getId() {
		return "rest";
	}

	@Override
	public boolean inhibitsBaseLicense() {
		return true;
	}

	@Override
	public boolean isPlugin() {
		return false;
	}

}
