/*
 * Serves static files from the webapp. Each request is mapped to a file, and a request for an
 * existing regular file sets the context's plugin path when none is set yet. Regular files are
 * streamed with a content type guessed from the name, a Content-Length, and a public Cache-Control
 * header for configured MIME types. Directories redirect to a welcome file or to the path with a
 * trailing slash, and missing files get 404. Included requests are resolved from the
 * javax.servlet.include attributes rather than from the request's own path.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RaldaNorDefaultServlet extends ConfiguredServlet {

	/**
	 * Names the property holding the max-age in seconds; YEAR is its default.
	 */
	private static final String EF_CACHEABLE_MIME_TYPES_PERIOD = "ef.cacheable.mime.types.period";

	/**
	 * Used when ef.cacheable.mime.types is unset. Entries are trimmed before they are compared.
	 */
	private static final String DEFAULT_CACHEABLE_MIME_TYPES = 
														"text/javascript," +
														"application/javascript," +
														"application/x-javascript," +
														"text/css," + 
														"image/vnd.microsoft.icon," +
														"image/png," +
														"image/jpeg," +
														"image/gif";

	private static final String EF_CACHEABLE_MIME_TYPES = "ef.cacheable.mime.types";

	// one year in seconds
	final static String YEAR = String.valueOf(31536000);

	/**
	 * The webapp's root directory, used to resolve included paths that do not map to a file.
	 */
	private File webappRoot;

	@Override
	public void init(javax.servlet.ServletConfig config)
			throws javax.servlet.ServletException {
		super.init(config);
		webappRoot = new File(getServletContext().getRealPath("/"));
	}

	@Override
	protected void doService(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		setPluginPathIfNeeded(req);
		sendFile(req, resp);
	}

	/**
	 * Does nothing once a plugin path exists, or when the requested file is missing or is a
	 * directory, so a later request can still set the path.
	 */
	private void setPluginPathIfNeeded(HttpServletRequest req) {
		if (Utils.isVoid(ContextUtils.getContext().getPluginPath())) {
			File fileToSend = getFileToSend(req);
			if (!fileToSend.exists() || !fileToSend.isFile()) {
				return;
			}
			
			getLog().debug("setting plugin path by myself");
			ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(fileToSend.getPath()));
			if (getLog().isDebugEnabled()) {
				getLog().debug(String.format("set plugin path to '%s'",
						ContextUtils.getContext().getPluginPath()));
			}
		}
	}

	@Override
	protected long getLastModified(HttpServletRequest req) {
		File fileToSend = getFileToSend(req);
		if (fileToSend.exists() && fileToSend.isFile()) {
			return fileToSend.lastModified();
		}
		return -1L;
	}

	private void sendFile(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		
		File fileToSend = getFileToSend(req);
		if (fileToSend.exists()) {
			// Directories are never streamed; they redirect, or get 404 with no welcome file.
			if (fileToSend.isDirectory()) {
				handleWelcomeFile(req, resp);
			} else {
				streamContent(resp, fileToSend);
			}
		} else {
			if (getLog().isWarnEnabled()) {
				getLog().warn(String.format("no resource found for URI '%s'", req.getRequestURI()));
			}
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
		}
	}

	private void handleWelcomeFile(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		String path = getPath(req);
		if (getLog().isDebugEnabled()) {
			getLog().debug(String.format("handling path '%s'", path));
		}
		String redirectPath = null;
		String contextPath = req.getContextPath();

		// With a trailing slash, the welcome file for the path is looked up. Without one, the
		// client is redirected to the same path plus "/"; for example, context "/app" and path
		// "/docs" give "/app/docs/".
		if (req.getRequestURI().endsWith("/")) {
			String welcomeFile = ServerUtils.welcomeFile(path);
			if (getLog().isDebugEnabled()) {
				getLog().debug(String.format("welcomeFile '%s'", welcomeFile));
			}
			if (!Utils.isVoid(welcomeFile)) {
				redirectPath = fixRedirectPath(welcomeFile, contextPath);
			}
		} else {
			redirectPath = fixRedirectPath(path, contextPath);
			if (!redirectPath.endsWith("/")) {
				redirectPath = redirectPath + "/";
			}
		}
		// Null here means a slash-terminated directory URI that has no welcome file.
		if (redirectPath == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
			return;
		}
		if (getLog().isDebugEnabled()) {
			getLog().debug(String.format("redirecting to '%s'", redirectPath));
		}
		resp.sendRedirect(redirectPath);
	}

	/**
	 * A root context of "" is still prepended, which changes nothing, while "/" is skipped so the
	 * result does not start with a double slash.
	 */
	private String fixRedirectPath(String redirectPath, String contextPath) {
		if (contextPath != null && !contextPath.equals("/")) {
			redirectPath = contextPath + redirectPath;
		}
		return redirectPath;
	}

	/**
	 * Included requests read the include attributes, not the request's own path info and servlet
	 * path. Path info is preferred over servlet path, and an empty result becomes "/".
	 */
	private String getPath(HttpServletRequest req) {
		String result = null;

		if (req.getAttribute("javax.servlet.include.request_uri") != null) {
			result = (String) req.getAttribute("javax.servlet.include.path_info");
			if (getLog().isDebugEnabled()) {
				getLog().debug(String.format("javax.servlet.include.path_info is '%s'", result));
			}
			if (result == null) {
				result = (String) req.getAttribute("javax.servlet.include.servlet_path");
				if (getLog().isDebugEnabled()) {
					getLog().debug(String.format("javax.servlet.include.servlet_path is '%s'", result));
				}
			}
		} else {
			result = req.getPathInfo();
			if (getLog().isDebugEnabled()) {
				getLog().debug(String.format("path info is '%s'", result));
			}
			if (result == null) {
				result = req.getServletPath();
				if (getLog().isDebugEnabled()) {
					getLog().debug(String.format("servlet path is '%s'", result));
				}
			}
		}

		if (Utils.isVoid(result)) {
			result = "/";
			getLog().debug("no path, redirecting to root '/'");
		}

		return result;
	}

	private void streamContent(HttpServletResponse resp, File fileToSend)
			throws IOException {
		if (getLog().isDebugEnabled()) {
			getLog().debug(String.format("sending back file '%s'", fileToSend));
		}

		// When no type is guessed, neither Content-Type nor Cache-Control is set.
		String contentType = RaldaNorURLConnection.guessContentTypeFromName(fileToSend.getName());
		if (contentType != null) {
			if (getLog().isDebugEnabled()) {
				getLog().debug(String.format("'%s' has contentType '%s'", fileToSend, contentType));
			}
			resp.setContentType(contentType);

			addCacheControlHeader(resp, contentType);
		}

		resp.setBufferSize(8192);

		// Content-Length is the file size read before streaming starts, and pumpStreams checks the
		// byte count against it.
		long fileLength = fileToSend.length();

		resp.addHeader("Content-Length", String.valueOf(fileLength));

		pumpStreams(resp, fileToSend, fileLength);
	}

	private void addCacheControlHeader(HttpServletResponse resp, String contentType) {
		if (isCacheable(contentType)) {
			resp.addHeader("Cache-Control", "public, max-age=" + getCacheTime());
		}
	}

	private String getCacheTime() {
		return Utils.getProperty(EF_CACHEABLE_MIME_TYPES_PERIOD, YEAR);
	}

	/**
	 * Rereads the property on every call. The comparison is exact and case-sensitive, so
	 * "image/PNG" does not match "image/png".
	 */
	private boolean isCacheable(String contentType) {
		String[] cacheableMimeTypes = Utils.getProperty(EF_CACHEABLE_MIME_TYPES,
				DEFAULT_CACHEABLE_MIME_TYPES).split(",");
		for (String mimeType : cacheableMimeTypes) {
			if (contentType.equals(mimeType.trim())) {
				return true;
			}
		}
		return false;

	}

	private void pumpStreams(HttpServletResponse resp, File fileToSend, long fileLength)
			throws IOException {
		FileInputStream in = new FileInputStream(fileToSend);
		try {
			OutputStream out = resp.getOutputStream();
			try {

				// Writing fewer bytes than the length taken earlier raises an IOException. The
				// finally blocks still flush and close the response stream, and then close the
				// file.
				long writen = IOUtils.writeStream(in, out);
				if (writen < fileLength) {
					throw new IOException(String.format(
							"Only %d bytes of total %d bytes have been written for %s",
							writen, fileLength, fileToSend));
				}

			} finally {
				out.flush();
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The path from ServerUtils is tried first. Only when it does not exist and the request is an
	 * include carrying path_info is the file resolved against webappRoot. Canonicalizing collapses
	 * ".." segments, and if it fails the absolute path is used.
	 */
	private File getFileToSend(HttpServletRequest req) {
		File fileToSend = new File(ServerUtils.getFileFromRequest(req));

		if (!fileToSend.exists()) {
			if (getLog().isDebugEnabled()) {
				getLog().debug(String.format("'%s' doesn't exist", fileToSend));
			}
			if (req.getAttribute("javax.servlet.include.request_uri") != null) {
				String path = (String) req.getAttribute("javax.servlet.include.path_info");
				if (path != null) {
					if (getLog().isDebugEnabled()) {
						getLog().debug(String.format("javax.servlet.include.path_info is '%s'", path));
					}
					fileToSend = new File(webappRoot, path);
					try {
						fileToSend = fileToSend.getCanonicalFile();
					} catch (IOException ioe) {
						if (getLog().isWarnEnabled()) {
							getLog().warn(String.format("couldn't canonicalize '%s'", fileToSend),
									ioe);
						}
						fileToSend = fileToSend.getAbsoluteFile();
					}
				}
			}
		}
		return fileToSend;
	}

}
