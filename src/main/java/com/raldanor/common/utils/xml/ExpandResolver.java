package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * <p>
 * This class overrides the standard Source Resolver in order to autoexpand the
 * uri passed during the parsing inside a XSL document
 * </p>
 * 
 * <p>
 * This System ID specifies the source of the return object. If possible, this
 * should be specified as an absolute URI, as the URI of the base parameter is
 * not considered.
 * </p>
 * 
 * <p>
 * Enhanced to resolve external resources under
 * 
 * <pre>
 * &lt;DATA-ROOT&gt;/
 * &lt;EF-ROOT&gt;/WEBAPP
 * &lt;EF-ROOT&gt;/lib
 * &lt;EF-ROOT&gt;/plugins (except the plugins conf directories)
 * </pre>
 */
public class ExpandResolver implements URIResolver {

	/** http protocol */
	private static final String HTTP_PROTOCOL = "http";

	/** file protocol */
	private static final String FILE_PROTOCOL = "file";

	/** list of permissible HTTP resources (without warning message) */
	private static final List<String> NO_WARN_LIST = Collections.unmodifiableList(Arrays.asList("http://java.sun.com/"));

	/**
	 * These roots are computed once at class initialisation and compared by startsWith against a
	 * real path, so they must be in the same form as the resolved files.
	 */
	private static final Path EF_ROOT_PATH = Paths.get(Utils.getEfRoot());

	/** verify if the llocation belongs to one of the following directory */
	private static final Path EF_ROOT_WEBAPP_PATH = Paths.get(Utils.getEfRoot() + "/WEBAPP/");
	/**
	 * Paths.get drops the trailing "/", and Path.startsWith compares whole name elements, so a
	 * sibling such as "lib2" does not match "lib".
	 */
	private static final Path EF_ROOT_LIB_PATH = Paths.get(Utils.getEfRoot() + "/lib/");
	private static final Path EF_ROOT_PLUGINS_PATH = Paths.get(Utils.getEfRoot() + "/plugins/");

	/** user data directory must be under EF_DATA_ROOT */
	private static final Path EF_DATA_ROOT_PATH = Paths.get(Utils.getEfDataRoot());

	/**
	 * Get the {@code Log} object to use to log messages
	 * 
	 * @return the logging object
	 */
	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

	/**
	 * Get the {@code URL} object for the base string.
	 * 
	 * @param base
	 *            the string base
	 * @return the {@code URL} object for the specified base string.
	 * 
	 * @throws MalformedURLException
	 *             if the base URL is not well formed
	 */
	private URL getBaseURL(final String base) throws MalformedURLException {
		// The base must also be non-empty: an empty string reaches charAt(0) and throws. resolve
		// replaces only null with "/".
		assert (base != null);

		String newBase = base;
		if (base.indexOf(':') < 0) {
			if (base.charAt(0) == '/') {
				newBase = "file://" + base;
			} else {
				newBase = HTTP_PROTOCOL + "://" + base;
			}
		} else //
		if (base.length() > 1 && base.indexOf(':') == 1) {
			// base is Windows absolute resource path, like C:\xyz or C:/xyz
			newBase = "file:/" + base;
		}

		// A colon at index 1 is read as a drive letter, so "C:/a.xsl" becomes "file:/C:/a.xsl";
		// any other scheme is kept as given.
		return new URL(newBase);
	}

	/**
	 * Check if the specified file is under one of the permitted directories
	 * 
	 * @param url
	 *            url of the file to check
	 * 
	 * @return {@code true} if the file is under one of the permitted
	 *         directories, {@code false} otherwise
	 */
	private boolean isValidLocation(final URL url) {
		// Only the path part of the URL is checked, read as a local file path whatever the
		// protocol.
		String stringPath = new File(url.getPath()).getAbsolutePath();
		return isValidPath(stringPath);
	}

	/**
	 * Check if the specified path is under one of the permitted directories
	 * 
	 * @param stringPath
	 *            the path to check
	 * 
	 * @return {@code true} if the file is under one of the permitted
	 *         directories, {@code false} otherwise
	 */
	private boolean isValidPath(final String stringPath) {
		boolean result = false;

		if (!Utils.isVoid(stringPath)) {
			try {
				// toRealPath needs the file to exist, so a missing resource lands in the
				// IOException branch and is denied; NOFOLLOW_LINKS keeps links from being replaced
				// by their targets.
				Path path = Paths.get(stringPath).toRealPath(LinkOption.NOFOLLOW_LINKS);

				if (path.startsWith(EF_DATA_ROOT_PATH)) {
					// within user-data directory
					result = true;
				} else //
				if (path.startsWith(EF_ROOT_WEBAPP_PATH)) {
					// within RaldaNor WEBAPP directory
					result = true;
				} else //
				if (path.startsWith(EF_ROOT_LIB_PATH)) {
					// within RaldaNor lib directory
					result = true;
				} else //
				if (path.startsWith(EF_ROOT_PLUGINS_PATH)) {
					// within RaldaNor plugins directory
					// check that path does not refer to a plugin conf directory
					final int confIndex = EF_ROOT_PATH.getNameCount() + 2;
					// With an EF root of "/ef" (1 name) confIndex is 3: "/ef/plugins/p/conf/x" has
					// "conf" there and is refused, "/ef/plugins/p/x.xsl" is allowed, and
					// "/ef/plugins/p" has too few names and is refused.
					if (confIndex < path.getNameCount() && !"conf".equals(path.getName(confIndex).toString())) {
						result = true;
					}
				}
			} catch (IOException ioe) {
				// Any I/O failure leaves result false, so the resource is denied rather than
				// allowed.
				getLog().warn(String.format("Cannot locate path (%s)", stringPath));
			}
		}

		return result;
	}

	/**
	 * This method will take 2 parameters (a URI and possibly a base URI),
	 * expand the URI and resolve it against the base, returning a
	 * {@code StreamSource} for the resulting system id. Resources that are not
	 * allowed are returned as an empty {@code StreamSource}.
	 * 
	 * @param href
	 *            The system id.
	 * @param base
	 *            base uri
	 * @return The source created from the href and base uri.
	 * @throws TransformerException
	 *             if any problem occurs
	 */
	public Source resolve(final String href, final String base) throws TransformerException {
		if (getLog().isDebugEnabled())
			getLog().debug("href (" + href + "), base (" + base + ")");

		/*
		 * expand href
		 */
		if (href == null) {
			// Under the URIResolver contract a null return lets the processor fall back to its own
			// resolution.
			return null;
		}

		// Expansion comes before every check, so the location rules below apply to the expanded
		// href, not the raw one.
		String expandedHref = Utils.expand(href);
		if (!href.equals(expandedHref) && getLog().isDebugEnabled())
			getLog().debug("href expanded to (" + expandedHref + ")");

		String hrefLocal = expandedHref;

		String systemID = null;
		String baseLocal = base;
		if (baseLocal == null) {
			baseLocal = "/";
		}

		URL baseURL = null;
		try {
			baseURL = getBaseURL(baseLocal);
		} catch (MalformedURLException mfue) {
			throw new TransformerException("base (" + baseLocal + ") is not a well formed URL", mfue);
		}

		// An empty href refers to the base document itself.
		if (hrefLocal.length() == 0) {
			systemID = baseURL.toExternalForm();
			if (getLog().isDebugEnabled())
				getLog().debug("href 0 length, systemID (" + systemID + ")");
		} else if (hrefLocal.indexOf(":") > 1) {
			// on Unix ':' is found at index 0, on Windows it is found at
			// index 1, so check for > 1
			//
			// it's absolute

			// exclude some URI
			if (isNoWarnExternalUri(hrefLocal, baseLocal)) {
				// discard uri without message
				return new StreamSource();
			}

			// An href with a scheme: http, https and ftp are refused outright, any other URL must
			// map to a permitted local path.
			try {
				URL url = new URL(baseURL, hrefLocal);
				if ("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol())
						|| "ftp".equalsIgnoreCase(url.getProtocol())) {
					getLog().warn(String.format("HTTP external resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
					// An empty StreamSource instead of an exception, so the transformation goes on
					// without the resource.
					return new StreamSource(); // do not allow external
												// resource
				}
				if (!isValidLocation(url)) {
					getLog().warn(String.format("File-system resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
					return new StreamSource(); // do not allow resource
												// outside of
												// permitted directories
				}

				// The URL resolved against the base, which was checked, is returned.
				systemID = url.toExternalForm();
			} catch (MalformedURLException mfue) {
				throw new TransformerException(String.format("Malformed URL with base (%s) and href (%s)", baseLocal, hrefLocal), mfue);
			}
		} else if (hrefLocal.charAt(0) == '/') {
			// href is absolute in Unix environment
			try {
				// For an absolute Unix path the location check comes first, so a path outside the
				// permitted directories is refused whatever the base protocol.
				URL url = new URL(baseURL, hrefLocal);
				if (!isValidLocation(url)) {
					getLog().warn(String.format("File-system resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
					return new StreamSource(); // do not allow resource
												// outside of
												// permitted directories
				}

				if (HTTP_PROTOCOL.equalsIgnoreCase(baseURL.getProtocol())) {
					getLog().warn(String.format("HTTP external resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
					return new StreamSource(); // do not allow external
												// resource
				} else if (FILE_PROTOCOL.equalsIgnoreCase(baseURL.getProtocol())) {
					// With a file base, "/opt/a.xsl" becomes "file:/opt/a.xsl".
					systemID = baseURL.getProtocol() + ":" + hrefLocal;
				} else if (baseURL.getProtocol().equalsIgnoreCase("jndi")) {
					// jndi and sdftree bases also map the path to a local file URL.
					systemID = "file:" + hrefLocal;
				} else if (baseURL.getProtocol().equalsIgnoreCase("sdftree")) {
					systemID = "file:" + hrefLocal;
				}

				if (getLog().isDebugEnabled())
					getLog().debug("href is absolute on UNIX, systemID (" + systemID + ")");
			} catch (MalformedURLException mfue) {
				throw new TransformerException(String.format("Malformed URL with base (%s) and href (%s)", baseLocal, hrefLocal), mfue);
			}
		} else if (hrefLocal.length() > 1 && hrefLocal.indexOf(":") == 1) {
			// href is absolute in Windows environment
			//
			// Windows system are tolerant with the use of / instead of \ when
			// building paths, but URL are not. So add a / in front of href and
			// trust Windows to work it out.
			if (!isValidPath(hrefLocal)) {
				getLog().warn(String.format("File-system resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
				return new StreamSource(); // do not allow resource
											// outside of permitted
											// directories
			}
			systemID = baseURL.getProtocol() + ":/" + hrefLocal; // add a /
																	// after the
																	// :
			if (getLog().isDebugEnabled())
				getLog().debug("href is absolute on Windows, systemID (" + systemID + ")");

		} else if (!FILE_PROTOCOL.equalsIgnoreCase(baseURL.getProtocol())) {
			// relative but not in file: case
			try {
				// Relative href against a non-file base is resolved with URL rules, then the
				// result goes through the same http and location checks.
				URL url = new URL(baseURL, hrefLocal);

				if (HTTP_PROTOCOL.equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol())
						|| "ftp".equalsIgnoreCase(url.getProtocol())) {
					getLog().warn(String.format("HTTP external resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
					return new StreamSource(); // do not allow external
												// resource
				}

				if (!isValidLocation(url)) {
					getLog().warn(String.format("File-system resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
					return new StreamSource(); // do not allow resource
												// outside of
												// permitted directories
				}

				systemID = url.toExternalForm();
				if (getLog().isDebugEnabled())
					getLog().debug(String.format("href is relative URL (%s), systemID (%s)", url, systemID));
			} catch (MalformedURLException mfue) {
				throw new TransformerException(String.format("Malformed URL with base (%s) and href (%s)", baseLocal, hrefLocal), mfue);
			}

		} else {
			// relative...

			// make sure base is a directory, not a file
			if (baseLocal.startsWith("file:"))
				baseLocal = baseLocal.substring(5);
			// The "file:" scheme is stripped so the rest is a local path: "file:/opt/x/a.xsl"
			// leaves "/opt/x/a.xsl".
			File baseTemp = new File(baseLocal);
			// make sure we have an absolute file
			baseTemp = baseTemp.getAbsoluteFile();
			if (getLog().isDebugEnabled())
				getLog().debug("baseTemp (" + baseTemp.getAbsolutePath() + ") after absolutization");
			// see if it's a file
			if (baseTemp.isDirectory() == false) {
				// it's not a directory, so strip off the filename
				baseLocal = baseTemp.getAbsolutePath();
				// A base that is not an existing directory, including a missing one, is cut back
				// to its parent keeping the separator: "/opt/x/a.xsl" gives "/opt/x/".
				baseLocal = baseLocal.substring(0, baseLocal.lastIndexOf(File.separator) + 1);
				if (getLog().isDebugEnabled())
					getLog().debug("base (" + baseLocal + ") after calculating basedir");
			}

			// build a file from the base and relative url
			File temp = new File(baseLocal, hrefLocal);

			if (getLog().isDebugEnabled())
				getLog().debug("real File (" + temp.getAbsolutePath() + ")");

			String path = temp.getAbsolutePath();

			// The check runs on the combined absolute path, after the href has been joined to the
			// base directory.
			if (!isValidPath(path)) {
				getLog().warn(String.format("File-system resource, base (%s) href (%s), is not allowed", baseLocal, hrefLocal));
				return new StreamSource(); // do not allow resource
											// outside of permitted
											// directories
			}

			// A path not starting with the separator is a drive path, so "C:\x\a.xsl" becomes
			// "file:/C:\x\a.xsl".
			if (path.charAt(0) != File.separatorChar) {
				// puts an extra / , in case we're on windows
				systemID = "file:" + "/" + path;
			} else {
				systemID = "file:" + path;
			}

			if (getLog().isDebugEnabled())
				getLog().debug(String.format("href is relative file (%s), systemID (%s)", path, systemID));
		}

		if (getLog().isDebugEnabled())
			getLog().debug("returning systemID (" + systemID + ")");
		return new StreamSource(systemID);
	}

	/**
	 * utility to discard certain URI without spamming warning message
	 * 
	 * @param href
	 *            externalHref to check
	 * @param base
	 *            base for option
	 * @return {@code true} if the URI should be discarded without a warning
	 */
	private boolean isNoWarnExternalUri(final String href, final String base) {
		// Prefix match on the expanded href; matching URIs are dropped with an info message
		// instead of a warning.
		for (String greyHref : NO_WARN_LIST) {
			if (href.startsWith(greyHref)) {
				getLog().info(String.format("HTTP external resource, base (%s) href (%s), discarded", base, href));
				return true;
			}
		}

		return false;
	}
}
