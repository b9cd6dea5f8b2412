package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Common utility methods for the API implementation.
 */
public final class WSUtils {

    /**
     * RaldaNor file transfer flow XML tag
     */
    public static final String TAG_EF_FLOW = "ef:flow";
    
    /**
     * RaldaNor service XML tag
     */
    static final String TAG_EF_SERVICE = "ef:service";
    
    /**
     * RaldaNor option XML tag
     */
    static final String TAG_EF_OPTION = "ef:option";
    
    /**
     * RaldaNor output option XML tag
     */
    static final String TAG_EF_OUTPUT_OPTION = "ef:output-option";
    
    /**
     * RaldaNor action XML tag
     */
    static final String TAG_EF_ACTION = "ef:action";

    /**
     * RaldaNor file XML tag
     */
    static final String TAG_EF_FILE = "ef:file";
    
    /**
     * RaldaNor spooler agent XML tag
     */
    static final String TAG_EF_AGENT = "ef:agent";

    
    /**
     * RaldaNor XML 'id' attribute name
     */
    public static final String ATTR_ID = "id";

    /**
     * RaldaNor XML 'label' attribute name
     */
    static final String ATTR_LABEL = "label";
    /**
     * RaldaNor XML 'type' attribute name
     */
    static final String ATTR_TYPE = "type";
    /**
     * RaldaNor XML 'enc-name' attribute name
     */
    static final String ATTR_ENCNAME = "enc-name";
    /**
     * RaldaNor XML 'path' attribute name
     */
    static final String ATTR_PATH = "path";

    /**
     * RaldaNor XML 'plugin' attribute name
     */
    static final String ATTR_PLUGIN = "plugin";
    /**
     * RaldaNor XML 'size' attribute name
     */
    static final String ATTR_SIZE = "size";
    /**
     * RaldaNor XML 'dir' attribute name
     */
    static final String ATTR_DIR = "dir";

    /**
     * RaldaNor XML 'timestamp-long' attribute name
     */
    static final String ATTR_TIMESTAMP = "timestamp-long";

    /**
     * RaldaNor XML '_extra_rspooler_id' attribute name
     */
    static final String ATTR_EF_SPOOLER_EXTRA_RSPOOLER_ID = "_extra_rspooler_id";

    /**
     * RaldaNor XML 'enc-uri' attribute name
     */
    static final String ATTR_ENCURI = "enc-uri";

    /**
     * Path to the SDF XML files of the Raldanor built-in plugin
     */
    static final String SYSTEM_SDF = "/lib/xml/com.raldanor.system.xml";
    /**
     * Path to the Spooler root
     */
    static final String SPOOLER_ROOT_PATH = "/";

    /**
     * Internal call to enginframework
     */
    static final String CALL_WITHIN_RALDANOR = "call.within.raldanor";
        

    private static final HttpServletRequestResponseProviderFactory rrFactory;
    static {
        rrFactory = HttpServletRequestResponseProviderFactory.sharedInstance();
    }

    // format used for timestamp conversion allowed dateformat (servicedirector
    // time string format)
    final static DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private static final String SDF_PLACEHOLDER = "#WS_SDF#";

    private static final String SERVICE_PLACEHOLDER = "#WS_SERVICE#";

    private static final String SERVICE_NOT_FOUND = "Standard RaldaNor service " + SERVICE_PLACEHOLDER + " not found";

    private static final String SDF_NOT_FOUND = "Standard RaldaNor file " + SDF_PLACEHOLDER + " not found";

    private static final Path[] VALID_SDF_SUBPATHS = {
        Paths.get("WEBAPP/lib/xml"),
        Paths.get("plugins")
    };

    private static final Set<Path> validPathCache = new HashSet<Path>();
    private static volatile Path efRootPath;

    // static methods only, to avoid instantiations
    private WSUtils() {
    }

    /**
     * Retrieve the service ID from the address <code>//SDF-name/servicename</code>
     * @param serviceId
     *            the address of a web service
     * @return the service internal ID
     */
    static String wsServiceId2sdfServiceId(final String serviceId) {
        // Empty or null ids are returned unchanged. Otherwise everything after the first '/' found
        // from index 2 is kept, so "//system/run" becomes "run". With no such slash, indexOf gives
        // -1 and the whole id is returned.
        if (Utils.isVoid(serviceId)) {
            return serviceId;
        }
        return serviceId.substring(serviceId.indexOf('/', 2) + 1);
    }

    /**
     * Retrieve the SDF path from the internal building location if exists, otherwise retrieve it from the Repository
     * 
     * @param req
     *            the HTTP servlet request
     * @param sdfUrl
     *            the internal path
     * @return the sdf path <code>{configuration area}/...</code>
     * @throws RaldaNorInternalException
     *             in case of failure in the process to retrieve the SDF path from the Repository
     */
    static String retrievePathSDF(final HttpServletRequest req, final String sdfUrl)
            throws RaldaNorInternalException, InvalidSDF {
        final File file = new File(sdfUrl);
        // A local file is used directly only if it exists and its real path lies under an allowed
        // SDF directory. Any other path is resolved through the Repository.
        if (file.exists() && isAllowedSdfFile(file)) {
            return sdfUrl;
        }
        try {
            return ServerUtils.retrievePathSDF(req, sdfUrl);
        } catch (final IllegalArgumentException iae) {
            // propagate the eventual Repository exception message when there are problems with it
            throw new RaldaNorInternalException(iae.getMessage());
        } catch (final RuntimeException e) {
            // assume the sdfUrl is wrong, so throw file not found
            throw new InvalidSDF(sdfUrl);
        }
    }

    /**
     * Any I/O failure while resolving the real path, such as a dangling link, counts as not
     * allowed.
     */
    private static boolean isAllowedSdfFile(final File file) {
        try {
            final Path path = file.toPath();
            // getFileName() is null for a root path, and isValidSdfPath would fail on it, so it is
            // checked first.
            return path.getFileName() != null && isValidSdfPath(path);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Builds the web service address from the SDF file name and service id, e.g.
     * "/x/plugins/my.XML" with "run" gives "//my/run". The extension match ignores case. A name
     * that is only ".xml" keeps it, since idx must be above 0.
     */
    static String sdfURL2ServiceURI(final String sdfURL, final String serviceID) {
        int idx = sdfURL.lastIndexOf('/');
        String sdfName = sdfURL;
        // get only sdf filename
        if (idx >= 0) {
            sdfName = sdfURL.substring(idx + 1);
        }
        // remove extension
        idx = sdfName.toLowerCase().lastIndexOf(".xml");
        if (idx > 0) {
            sdfName = sdfName.substring(0, idx);
        }
        return new StringBuilder("//").append(sdfName).append("/").append(serviceID).toString();
    }

    /**
     * @return the current request/response for the current HTTP request
     */
    static HttpServletRequestResponseProvider getRequestResponseProvider() {
        return rrFactory.getRequestResponseProvider();
    }

    /**
     * Return a pretty-printed list a Credentials set
     * 
     * @param creds the credentials set
     * 
     * @return a string in the shape {@code [(t, n, d)(t, n, d)...]} where 't' is the credential type, 'n' is the name and 'd' the description
     */
    static String toString(final Credentials[] creds) {
        // Null and empty arrays both print "[]". Null entries print as "()".
        if (creds == null || creds.length == 0) {
            return "[]";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (final Credentials c : creds) {
            sb.append('(');
            if (c != null) {
                sb.append(c.getType()).append(", ");
                sb.append(c.getName()).append(", ");
                sb.append(c.getDescription());
            }
            sb.append(')');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Return a pretty-printed list a {@link OptionValue} list. Passwords are obfuscated.
     * 
     * @param opts a list of {@link OptionValue}
     * 
     * @return a string in the shape {@code [(t: v1, v2, ...)(t: v1, v2, ...)...]} where t is the option's ID and 'vn,vm,...' are the values
     */
    static String toString(final OptionValue[] opts) {
        if (opts == null || opts.length == 0) {
            return "[]";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (final OptionValue opt : opts) {
            sb.append('(');
            if (opt != null) {
                sb.append(opt.getId()).append(": ");
                final String[] values = opt.getValues();
                for (int j = 0; values != null && j < values.length; j++) {
                    // Values of the "_password" option are masked, though the number of values
                    // still shows.
                    if ("_password".equals(opt.getId())) {
                        sb.append("<secret>");
                    } else {
                        sb.append(values[j]);
                    }
                    if (j < values.length - 1) {
                        sb.append(", ");
                    }
                }
            }
            sb.append(')');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe. Empty input gives 0.
     * Text not matching the pattern is read as epoch milliseconds, and if that fails too the
     * result is 0.
     */
    static synchronized long timestamp2Long(final String ts) {
        if (Utils.isVoid(ts)) {
            return 0;
        }
        try {
            return FORMAT.parse(ts).getTime();
        } catch (final ParseException e) {
            return string2Long(ts);
        }
    }

    static FlowEntity item2Entity(final Element item, final Element items,
            final String flowID, final String servletURL) {
        final String filename = item.getAttribute("name");
        final String path = items.getAttribute("path");
        // E.g. vroot "home", path "/dir", name "a.txt" gives "/home/dir/a.txt".
        final String fileParam = "/" + items.getAttribute("vroot") + path + "/" + filename;
        final boolean isFile = item.getAttribute("type").equals("file");
        final String size = item.getAttribute("size");
        // Only files carry a size parameter. Directories get none.
        final String sizeParam = isFile ? "&_size=" + size : "";
        final String downloadURL = servletURL + "/" + encode(filename)
                + "?_spooler=" + encode(flowID) + "&_file=" + encode(fileParam) + sizeParam + "&_plugin=fm";

        // Files are addressed by name alone, directories by path plus name.
        final String flowPath = isFile ? filename : (path.endsWith("/") ? path : path + "/") + filename;
        return new FlowEntity(filename, string2Long(size), timestamp2Long(item.getAttribute("modified")),
                downloadURL, isFile, flowPath);
    }

    static FlowEntity spooler2Entity(
            final Element efFile,
            final Element efSpooler, 
            final Element efShowSpooler,
            final String servletURL) {
        
        // Returns null rather than throwing when any element is missing or has an unexpected tag.
        if (efFile == null || efSpooler == null || efShowSpooler == null) {
            return null; // file not found
        }

        if (!efFile.getTagName().equals(TAG_EF_FILE)
                || !efSpooler.getTagName().equals("ef:spooler")
                || !efShowSpooler.getTagName().equals("ef:show-spooler")) {
            return null;  
        }
        final String encName = efFile.getAttribute(ATTR_ENCNAME);
        final String fileParam = "&_file=" + efFile.getAttribute(ATTR_PATH);
        String sizeParam = efFile.getAttribute(ATTR_SIZE);
        sizeParam = Utils.isVoid(sizeParam) ? "" : "&_size=" + sizeParam;

        String plugin = efSpooler.getAttribute(ATTR_PLUGIN);
        String pluginParam = Utils.isVoid(plugin) ? "" : "&_plugin=" + plugin;
        // a plugin set on the file takes precedence over the spooler one
        plugin = efFile.getAttribute(ATTR_PLUGIN);
        // A plugin on the file overrides the one on the spooler. With neither set, no _plugin
        // parameter is added.
        pluginParam = Utils.isVoid(plugin) ? pluginParam : "&_plugin=" + efFile.getAttribute(ATTR_PLUGIN);

        String extrarspooleridParam = efSpooler.getAttribute(ATTR_EF_SPOOLER_EXTRA_RSPOOLER_ID);
        extrarspooleridParam = Utils.isVoid(extrarspooleridParam) ? "" : "&_extra_rspooler_id=" + extrarspooleridParam;
        final String spoolerParam = "?_spooler=" + efShowSpooler.getAttribute(ATTR_ENCURI);
        // Build jobs URL
        final String downloadURL = servletURL + "/" + encName + spoolerParam + fileParam + sizeParam + pluginParam + extrarspooleridParam;

        return new FlowEntity(efFile.getAttribute("name"),
                string2Long(efFile.getAttribute(ATTR_SIZE)),
                timestamp2Long(efFile.getAttribute(ATTR_TIMESTAMP)), downloadURL,
                !Utils.isTrue(efFile.getAttribute(ATTR_DIR)),
                efFile.getAttribute(ATTR_PATH));
    }

    static String decode(final String encodedString) {
        // Null and empty strings pass through unchanged.
        if (Utils.isVoid(encodedString)) {
            return encodedString;
        }
        try {
            return java.net.URLDecoder.decode(encodedString, "UTF-8");
        } catch (final java.io.UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this platform-default fallback is not reached in
            // practice.
            return URLDecoder.decode(encodedString);
        }

    }

    static String encode(final String string) {
        // Null and empty strings pass through unchanged.
        if (Utils.isVoid(string)) {
            return string;
        }
        try {
            return java.net.URLEncoder.encode(string, "UTF-8");
        } catch (final java.io.UnsupportedEncodingException e) {
            return URLEncoder.encode(string);
        }
    }

    static Flow toFlowFromFlowTag(final Element element) {
        return new Flow(
                element.getAttribute(ATTR_ID),
                element.getAttribute("name"),
                string2Long(element.getAttribute("creation-time-long")),
                string2Long(element.getAttribute("life-time-long")));
    }

    static Flow toFlowFromSpoolerTag(final Element element) {
        return new Flow(
                element.getAttribute("uri"),
                getTagContents(element, "ef:name"),
                getTagContentsAsDateLong(element, "ef:creation-time"),
                getTagContentsAsDateLong(element, "ef:expiration-time"));
    }

    /**
     * Searches all descendants, not just direct children, and returns the text of the first match
     * in document order. Returns null when there is none.
     */
    static String getTagContents(final Element element, final String name) {
        final NodeList nodeList = element.getElementsByTagName(name);
        if (nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        }
        return null;
    }

    private static long getTagContentsAsDateLong(final Element element, final String name) {
        String value = getTagContents(element, name);
        if (!Utils.isVoid(value)) {
            // The pattern has no zone field, so a trailing 'Z' is removed before parsing.
            if (value.endsWith("Z")) {
                value = value.substring(0,value.length() - 1);
            }

            return timestamp2Long(value);            
        } else {
            // A missing or empty tag gives -1, which keeps it apart from the 0 that timestamp2Long
            // returns.
            return -1;
        }
    }

    private static long string2Long(final String svalue) {
        // Null and non-numeric input both give 0.
        if (svalue == null) {
            return 0;
        } else {
            long value;
            try {
                value = Long.parseLong(svalue);
            } catch (final NumberFormatException e) {
                value = 0;
            }
            return value;
        }
    }

    // generate an RaldaNorInternalException exception object for the system SDF file not found
    static RaldaNorInternalException throwSystemFileNotFound(String sdf) {
        return new RaldaNorInternalException(SDF_NOT_FOUND.replaceAll(SDF_PLACEHOLDER, sdf));
    }

    // generate an RaldaNorInternalException exception object for the service ID not found
    static RaldaNorInternalException throwServiceNotFound(String serviceID) {
        // Returns the exception instead of throwing it, so callers write "throw
        // throwServiceNotFound(id)".
        return new RaldaNorInternalException(SERVICE_NOT_FOUND.replaceAll(SERVICE_PLACEHOLDER, serviceID));
    }

    static Path getEfRootRealPath() throws IOException {
        // Resolved lazily and kept in a volatile field. Concurrent first calls may each resolve
        // it, but they store the same value.
        if (efRootPath == null) {
            efRootPath = Paths.get(Utils.getEfRoot()).toRealPath();
        }

        return efRootPath;
    }

    static boolean isValidSdfPath(Path sdfPath) throws IOException {
        // The cache is keyed by the path as given, not its real path.
        boolean isValid = validPathCache.contains(sdfPath);

        if (!isValid && (sdfPath != null) && sdfPath.getFileName().toString().endsWith(".xml")) {
            // toRealPath follows symbolic links and throws IOException if the file does not exist.
            // This way a link cannot escape the allowed directories.
            Path sdfRealPath = sdfPath.toRealPath();

            for (int i = 0; !isValid && i < VALID_SDF_SUBPATHS.length; i++) {
                // Path.startsWith compares whole name elements, so "plugins2" does not match
                // "plugins".
                isValid = sdfRealPath.startsWith(getEfRootRealPath().resolve(VALID_SDF_SUBPATHS[i]));
            }

            if (isValid) {
                synchronized (validPathCache) {
                    validPathCache.add(sdfPath);
                }
            }
        }

        return isValid;
    }
}
