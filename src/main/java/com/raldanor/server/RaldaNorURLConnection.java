package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.URL;
import java.net.URLConnection;

/**
 * Wrapper for {@link URLConnection}.
 */
public abstract class RaldaNorURLConnection extends URLConnection {

    /**
     * Context key under which a Spooler is handed to the installed MainFileNameMap, since
     * URLConnection.guessContentTypeFromName accepts only a file name.
     */
    static final String SPOOLER_KEY = "RaldaNorURLConnection.SPOOLER_KEY"; //$NON-NLS-1$

    private final static Log log = LogFactory.getLog(RaldaNorURLConnection.class);

    private static boolean inited = false;

    /**
     * Builds a {@link com.raldanor.server.RaldaNorURLConnection} for the
     * specified <code>url</code>.
     * 
     * @param url
     *            the {@link URL} to wrap.
     */
    protected RaldaNorURLConnection(final URL url) {
        super(url);
    }

    /**
     * Installs the RaldaNor file name map once.
     */
    static synchronized void init() {
        // The new map wraps whatever map is currently installed, so a second install would nest
        // one MainFileNameMap inside another.
        if (!RaldaNorURLConnection.inited) {
            URLConnection.setFileNameMap(new MainFileNameMap(URLConnection
                    .getFileNameMap()));
            RaldaNorURLConnection.inited = true;
        }
    }

    /**
     * Return a guess for the content type of a file.
     * 
     * @param fname
     *            a filename.
     * @return a guess for the content type, or <code>null</code> if one
     *         cannot be guessed.
     */
    public static String guessContentTypeFromName(final String fname) {
        // With no spooler, the installed map takes the plugin from the context's plugin path
        // instead.
        return guessContentTypeFromName(fname, null);
    }

    /**
     * Return a guess for the content type of a file.
     * 
     * @param fname
     *            a filename.
     * @param spooler
     *            a {@link Spooler} that has been in charge for fname.
     * @return a guess for the content type, or <code>null</code> if one
     *         cannot be guessed.
     */
    public static String guessContentTypeFromName(final String fname,
            final Spooler spooler) {
        try {
            if (spooler != null) {
                ContextUtils.getContext().put(
                        RaldaNorURLConnection.SPOOLER_KEY, spooler);
            }
            return URLConnection.guessContentTypeFromName(fname);
        } finally {
            // Removed even when no spooler was put or the guess throws, so a spooler left in the
            // context never steers a later guess.
            ContextUtils.getContext().remove(RaldaNorURLConnection.SPOOLER_KEY);
        }
    }

}
