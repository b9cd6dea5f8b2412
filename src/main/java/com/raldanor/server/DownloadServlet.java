/*
 * Serves download requests by passing each one to a remote download manager, which is the default,
 * or to a local one. The configured choice is read again on every request and can be overridden
 * per request by the _efdm parameter. A request that the manager active before the last switch
 * recognizes goes to that older manager instead. The first request's servlet path is kept in a
 * static field shared by all instances.
 */
package com.raldanor.server;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.download.DownloadManager;
import com.raldanor.server.download.LocalDownloadManager;
import com.raldanor.server.download.RemoteDownloadManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends ConfiguredServlet {

	public static final String DEFAULT_DOWNLOAD_SERVLET_PATH = "/download";

	public static final String EF_DOWNLOAD_MANAGER = "ef.download.manager";

	public static final String EF_DOWNLOAD_MANAGER_REMOTE = "remote";

	protected static final String EF_DOWNLOAD_MANAGER_LOCAL = "local";

	public static final String DEFAULT_EF_DOWNLOAD_MANAGER = EF_DOWNLOAD_MANAGER_REMOTE;


	private static final String FORCED_DOWNLOAD_MANAGER = "_efdm";

	private static String downloadServletPath = DEFAULT_DOWNLOAD_SERVLET_PATH;

	/**
	 * Points at remoteDM or localDM. previousDM holds whichever manager was current before the
	 * configured name last changed.
	 */
	private DownloadManager currentDM = null;

	private DownloadManager previousDM = null;

	/**
	 * Starts as "remote", so the read in init switches only when the property names something
	 * else.
	 */
	private String currentDMString = DEFAULT_EF_DOWNLOAD_MANAGER;
	
	private DownloadManager remoteDM = null;

	private DownloadManager localDM = null;

	private boolean servletPathChecked = false;

	@Override
	public void init(javax.servlet.ServletConfig config)
			throws javax.servlet.ServletException {
		super.init(config);

		remoteDM = new RemoteDownloadManager();
		localDM = new LocalDownloadManager();

		currentDM = remoteDM;
		getConfiguredDownloadManager();
	}

	/**
	 * Runs once per instance. The first request's servlet path replaces "/download", so
	 * getServletPath reports where the servlet is mapped.
	 */
	private void checkServletPath(HttpServletRequest request) {
		if (!servletPathChecked) {
			if (!downloadServletPath.equals(request.getServletPath())) {
				downloadServletPath = request.getServletPath();
			}
			servletPathChecked = true;
		}
	}

	public static String getServletPath() {
		return downloadServletPath;
	}

	/**
	 * The comparison ignores case. An unknown value such as "ftp" still becomes currentDMString
	 * and moves currentDM into previousDM, but currentDM itself stays unchanged.
	 */
	private DownloadManager getConfiguredDownloadManager() {
		String dmString = Utils.getProperty(EF_DOWNLOAD_MANAGER, DEFAULT_EF_DOWNLOAD_MANAGER);
		synchronized (this) {
			if (!dmString.equalsIgnoreCase(currentDMString)){
				currentDMString = dmString;
				previousDM = currentDM;

				if (currentDMString.equalsIgnoreCase(EF_DOWNLOAD_MANAGER_LOCAL)) {
					getLog().info("Use LocalDownloadManager class for download");
					currentDM = localDM;
				} else if (currentDMString.equalsIgnoreCase(EF_DOWNLOAD_MANAGER_REMOTE)) {
					getLog().info("Use RemoteDownloadManager class for download");
					currentDM = remoteDM;
				}
			}
		}
		return currentDM;
	}

	@Override
	protected void doService(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		checkServletPath(request);
		try {
			if (checkRequest(request, response)) {			
				doDownload(request, response);
			}
		} catch (Throwable t) {
			if (isLoggable(t)) {
				getLog().error("downloading file", t);
				error(request, response, "Downloading file", t);
			}
		}
	}

	private void doDownload(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		DownloadManager actualDM = getDownloadManager(request);

		// This check runs after any forced choice, so a recognized sequence wins even over _efdm.
		if (previousDM != null && previousDM.recognizeRequestSequence(request)) {
			actualDM = previousDM;
		}
		actualDM.executeDownload(request, response);
	}

	private DownloadManager getDownloadManager(HttpServletRequest request) {
		DownloadManager actualDM = getConfiguredDownloadManager();

		// "local" or "remote", in any case, forces that manager for this request alone. Any other
		// value keeps the configured manager.
		String forcedDownloadManagerString = request.getParameter(FORCED_DOWNLOAD_MANAGER);
		if (EF_DOWNLOAD_MANAGER_LOCAL.equalsIgnoreCase(forcedDownloadManagerString)) {
			getLog().info("Forcing LocalDownloadManager class for download");
			actualDM = localDM;
		} else if (EF_DOWNLOAD_MANAGER_REMOTE.equalsIgnoreCase(forcedDownloadManagerString)) {
			getLog().info("Forcing RemoteDownloadManager class for download");
			actualDM = remoteDM;
		}

		return actualDM;
	}

	protected boolean checkRequest(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// A request with no query string gets 400 and never reaches a manager.
		if (Utils.isVoid(req.getQueryString())) {
			error(req, resp, "This is not a valid RaldaNor download request", null, HttpServletResponse.SC_BAD_REQUEST);
			return false;
		}
		return true;
	}
}
