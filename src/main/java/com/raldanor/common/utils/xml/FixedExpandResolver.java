package com.raldanor.common.utils.xml;

import com.raldanor.common.license.NoSuchLicenseException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * <p>
 * This class overrides the standard Source Resolver in order to autoexpand the
 * uri passed during the parsing inside a XSL document.
 * </p>
 * 
 * <p>
 * This System ID specifies the source of the return object. If possible, this
 * should be specified as an absolute URI, as the URI of the base parameter is
 * not considered.
 * </p>
 * 
 * <p>
 * Enhanced to resolve external resources only under jar url
 */
public class FixedExpandResolver implements URIResolver {

	/**
	 * The no such license message exception
	 */
	final static TransformerException NO_SUCH_LICENSE_EXCEPTION = new TransformerException(new NoSuchLicenseException(
			"This RaldaNor version supports only layout from Jar files signed by Acme Software."));

	/** jar protocol */
	private static final String JAR = "jar";

	/**
	 * Get the {@code Log} object to use to log messages
	 * 
	 * @return the logging object
	 */
	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

	private boolean isJarUrl(String href) {

		boolean isJar = false;

		// A colon at index 0 or 1 is not taken as a scheme separator, so drive-letter paths never
		// count as jar URLs.
		if (href.indexOf(':') > 1) {
			// on Unix ':' is found at index 0, on Windows it is found at
			// index 1, so check for > 1
			//
			// it's absolute

			try {
				URL url = new URL(href);
				String protocol = url.getProtocol();

				if (getLog().isDebugEnabled())
					getLog().debug("protocol (" + protocol + ")");

				isJar = JAR.equals(protocol);
			} catch (MalformedURLException e) {
				// A malformed candidate is logged and treated as not a jar URL instead of failing
				// the resolution.
				getLog().warn("wrong URL format", e);
			}

		}

		return isJar;
	}

	/**
	 * This method will take 2 parameters (a URI and possibly a base URI),
	 * expand the URI and resolve it, directly if it is a jar URL or else
	 * against the base if that is a jar URL, returning a {@code StreamSource}
	 * for the resulting system id.
	 * 
	 * @param href
	 *            The system id.
	 * @param base
	 *            base uri
	 * @return The source created from the href and base uri.
	 * @exception TransformerException
	 *                if any problem occurs or neither href nor base is a jar URL
	 * @see TransformerException
	 */
	public Source resolve(String href, String base) throws TransformerException {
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

		String expandedHref = Utils.expand(href);
		if (!href.equals(expandedHref) && getLog().isDebugEnabled())
			getLog().debug("href expanded to (" + expandedHref + ")");

		href = expandedHref;

		String systemID = null;

		URL url = null;

		// A jar href is used as is and the base is ignored; otherwise a jar base resolves it, e.g.
		// base "jar:file:/l.jar!/a/b.xsl" and href "c.xsl" give "jar:file:/l.jar!/a/c.xsl".
		if (isJarUrl(href)) {
			url = buildURL(href);
		} else if (base != null && isJarUrl(base)) {
			URL baseURL = buildURL(base);
			url = buildURL(baseURL, href);
		} else {
			// Anything not reachable through a jar URL is refused with an exception, unlike
			// ExpandResolver, which returns an empty source.
			throw new TransformerException("href (" + href + ") base (" + base + ") not supported");
		}

		systemID = url.toExternalForm();

		if (getLog().isDebugEnabled())
			getLog().debug("returning systemID (" + systemID + ")");

		return new StreamSource(systemID);
	}

	/**
	 * Build URL starting by a string spec using standard constructor but raising
	 * TransformerException instead of MalformedURLException
	 * 
	 * @param spec
	 *            the string spec
	 * @return the built URL
	 * @throws TransformerException
	 *             in case of any problem
	 */
	private URL buildURL(final String spec) throws TransformerException {
		try {
			return new URL(spec);
		} catch (MalformedURLException mfue) {
			throw new TransformerException("spec (" + spec + ") is not a well formed URL", mfue);

		}
	}

	/**
	 * Build URL starting by a string spec using standard constructor but raising
	 * TransformerException instead of MalformedURLException
	 * 
	 * @param context
	 *            the context URL
	 * @param spec
	 *            the string spec
	 * @return the built URL
	 * @throws TransformerException
	 *             in case of any problem
	 */
	private URL buildURL(final URL context, final String spec) throws TransformerException {
		try {
			return new URL(context, spec);
		} catch (MalformedURLException mfue) {
			throw new TransformerException("spec (" + spec + ") is not a valid extension for URL (" + context.toExternalForm() + ")", mfue);
		}
	}
}
