package com.raldanor.common.utils;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.sources.SequenceFileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.server.pico.PicoLocator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.lang.model.SourceVersion;

public abstract class Utils {

    public static final String DEFAULT_ENCODING         = "UTF-8";
    public static final Charset DEFAULT_ENCODING_CHARSET = Charset.forName("UTF-8");
    public static final String EF_NS                    = "http://www.raldanor.com/2000/RaldaNor";
    public static final String EF_NS_ATTRIBUTE          = "xmlns:ef=\"" + EF_NS + "\"";

    public static final String EF_ROOT                  = "EF_ROOT";
    public static final String EF_CONF_ROOT             = "EF_CONF_ROOT";
    public static final String EF_DATA_ROOT             = "EF_DATA_ROOT";
    public static final String EF_DYNAMIC_ROOT          = "EF_DYNAMIC_ROOT";
    public static final String EF_LOGDIR                = "EF_LOGDIR";
    public static final String EF_ERRORS_DIR            = "EF_ERRORS_DIR";
    public static final String EF_ROOT_CONTEXT          = "EF_ROOT_CONTEXT";
    public static final String EF_CACHE_TIMESTAMP       = "EF_CACHE_TIMESTAMP";
    public static final String EF_SPOOLER_DIR           = "EF_SPOOLER_DIR";
    public static final String EF_SESSION_SPOOLER_DIR   = "EF_SESSION_SPOOLER_DIR";
    public static final String EF_DOM                   = "ef.current.dom";
    public static final String EF_DOM_PATH              = "ef.current.dom.path";
    public static final String EF_PLUGIN_PATH           = "EF_PLUGIN_PATH";
    public static final String EF_STREAM_SCRIPTS_PROPERTY = "EF_STREAM_SCRIPTS";
    public static final String EF_CHARSET               = "EF_CHARSET";
    public static final String EF_ADMIN                 = "EF_ADMIN";
    public static final String EF_LOGIN_COOKIE          = "EF_LOGIN_COOKIE";
    /**
     * Left as an unexpanded ${EF_ROOT} placeholder; staticConfFileForName expands it.
     */
    public static final String EF_CONF_DIR              = "${" + EF_ROOT + "}" + File.separator + "conf" + File.separator;
    
    public static final String EF_ENTERPRISE_SERVERS    = "ef.enterprise.servers";
    public static final String EF_SPOOLER_DEFAULT_PROJECT="ef.spooler.default.project";
    
    // possible value: "true", "false"
    private static final String EF_KEEP_SCRIPTS         = "ef.keep.scripts";
    private static final String EF_TMP_DIR              = "ef.tmp.dir";
    private static final String JAVA_IO_TMPDIR          = "java.io.tmpdir";
    private static final String TMP                     = "tmp";
    private static final String LOG                     = "logs";
    private static final String EF_REPOSITORY_DIR       = "ef.repository.dir";
    private static final String REPOSITORY              = "repository";
    // controls whether stream scripts or not
    // possible value: "true" or "false" (the default is "true")
    private static final String EF_STREAM_SCRIPTS       = "ef.stream.scripts";

    /**
     * Root variables used by expand; filled by loadVariables and setEfRoot.
     */
    private static final Properties MY_PROPS            = new Properties();

    private static RaldanorProperties raldanorProperties = new RaldanorProperties();

    /** The variables reserved for RaldaNor usage. */
    private static final Set<String> RESERVED_KEYWORDS = new HashSet<String>(Arrays.asList(new String[] {
        EF_ROOT,
        EF_DYNAMIC_ROOT,
        EF_CONF_ROOT,
        EF_DATA_ROOT,
        EF_LOGDIR,
        
        "EF_USER",
        "EF_AGENT",
        EF_SPOOLER_DIR,
        EF_SESSION_SPOOLER_DIR,
        "EF_SPOOLER_URI",
        
        "EF_SPOOLER",
        "EF_CALLSERVICE_REQUEST",
        "EF_RUN_OS_ACTION_AS_USER",
        
        "EF_SCHEDULED_REQUEST", "EF_WEBSERVICE_REQUEST",
        "EF_TRIGGER_ID", "EF_TRIGGER_GROUP",
        "EF_TRIGGER_TIMES_FIRED", "EF_TRIGGER_IS_SYSTEM",
        "EF_TRIGGER_PREVIOUS_RUN_TIME", "EF_TRIGGER_CURRENT_RUN_TIME"}));


    private static String efRoot, efConfRoot, efDataRoot, efDynamicRoot, efLogDir;
    private static Utils itsUtils;
    private static ServiceLocator itsLocator;

    private static Object initLock = new Object();

    protected Utils() {}

    /**
     * Throws until loadUtils has run.
     */
    public static Utils makeUtils() {
        if (itsUtils != null) {
            return itsUtils;
        } else {
            throw new IllegalStateException("No Utils has been loaded via 'loadUtils'.");
        }
    }

    /**
     * Variables are read through raldanorProperties before its source is replaced here, and a
     * missing EF_ROOT, EF_CONF_ROOT, EF_DATA_ROOT or EF_LOGDIR throws IllegalStateException. An
     * IOException from the new source becomes an Error so startup stops.
     */
    public static void loadUtils(Utils utils) {
        loadVariables();
        itsUtils = utils;
        try {
            raldanorProperties.setSource(itsUtils.getConfigurationSource());
        } catch (IOException e) {
            throw new Error("Unable to load configuration source", e);
        }
    }

    protected abstract Source getConfigurationSource();

    /**
     * Return true if the ef.keep.scripts property is set to true,
     * false otherwise.
     */
    public static boolean keepScripts() {
        return Boolean.parseBoolean(getProperty(EF_KEEP_SCRIPTS, "false"));
    }

    public static boolean streamScripts() {
        return checkProperty(EF_STREAM_SCRIPTS, "true");
    }

    /**
     * Checks if a given property is set to "true" / "yes" / "on" (case-insensitive).
     * If the property is not set, it considers defaultValue to determine the value to be checked.
     * @param property - the name of the property to check.
     * @param defaultValue - the default value (to consider if property is not set).
     * @return - true if the checked value is "true" / "yes" / "on" (case-insensitive), false otherwise.
     */
    private static boolean checkProperty(String property, String defaultValue) {
        return isTrue(getProperty(property, defaultValue));
    }

    /**
     * Gets the property with the specified key in the raldanor properties.
     *
     * @return the value of the property
     */
    public static String getProperty( String key ) {
        return raldanorProperties.getProperty(key);
    }

    /**
     * Gets the property with the specified key in the raldanor properties.
     * If it is not found, default value is assumed and returned.
     *
     * @return the value of the property or the specified default value if the property is not defined
     */
    public static String getProperty( String key, String defaultValue ) {
        return raldanorProperties.getProperty(key, defaultValue);
    }

    public static Iterable<String> enumerateProperties() {
        return raldanorProperties.propertyNames();
    }

    public abstract boolean onServerSide();

    public boolean onAgentSide() {
        return !onServerSide();
    }

    /**
     * The static conf file is mandatory, while the custom file and the profile file are optional.
     * The sequence order is static, custom, profile, joined with "\n".
     */
    protected static Source loadConfSources(String conf) throws Error {
        try {
            // first mandatory source
        	SequenceFileSource sequenceFileSource = new SequenceFileSource("\n", staticConfFileForName(conf));
        	
            // then optional ones
            sequenceFileSource.addOptional(customConfFileForName(conf));

            // custom conf profile
            String localProfile = System.getProperty("EF_CONF_ID");
            if (!isVoid(localProfile)) {
                // With conf "server.conf" and EF_CONF_ID "prod", this looks for
                // "server.prod.conf", only under the custom conf root.
                String localProfileConf = conf.replace(".conf", "."+localProfile+".conf");
                
                sequenceFileSource.addOptional(customConfFileForName(localProfileConf));
            }
         
            return sequenceFileSource;
        } catch (SourceCreateException sce) {
            sce.printStackTrace();
            throw new Error("Unable to load conf file", sce);
        }
    }

    /**
     * Loads the files specifies as argument. If any does not exists, it is skipped.
     * Thus this is used to load only the properties present in the specified files.
     */
    protected static Source loadOptionalConfSources(String conf) throws Error {
        try {
            SequenceFileSource sequenceFileSource = new SequenceFileSource("\n");
            
            // all sources are optional
            sequenceFileSource.addOptional(staticConfFileForName(conf));
            sequenceFileSource.addOptional(customConfFileForName(conf));

            // custom conf profile
            String localProfile = System.getProperty("EF_CONF_ID");
            if (!isVoid(localProfile)) {
                String localProfileConf = conf.replace(".conf", "."+localProfile+".conf");
                
                sequenceFileSource.addOptional(customConfFileForName(localProfileConf));
            }
         
            return sequenceFileSource;
        } catch (SourceCreateException sce) {
            sce.printStackTrace();
            throw new Error("Unable to load conf file", sce);
        }
    }

    /**
     * Null gives "" instead of a trace.
     */
    public static String asString(Throwable throwable) {
        if (throwable == null) {
            return "";
        } else {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);

            throwable.printStackTrace(printWriter);
            printWriter.flush();
            printWriter.close();

            return writer.toString();
        }
    }

    /**
     * ef.tmp.dir is tried first, then EF_ROOT/tmp, then java.io.tmpdir. May return null when none
     * of these is a writable directory.
     */
    public static File getTempDir() {

        File tmpDir = createFileExpandingProperty(getProperty(EF_TMP_DIR));
        if (tmpDir == null || !tmpDir.exists())
            tmpDir = new File(getEfRoot(), TMP);

        if (!isTraversable(tmpDir)) {
            String javaTmpDir = System.getProperty(JAVA_IO_TMPDIR);
            if (!isVoid(javaTmpDir)) {
                tmpDir = new File(javaTmpDir);
            } else {
                tmpDir = null;
            }
        }

        return tmpDir;
    }



    /**
     * Falls back to EF_ROOT/logs. Returns null unless the result is an existing writable
     * directory.
     */
    public static File getLogDir() {
        File logDir = createFileExpandingProperty(getProperty(EF_LOGDIR));
        if (logDir == null || !logDir.exists())
            logDir = new File(getEfRoot(), LOG);
        if (!isTraversable(logDir)) {
            logDir = null;
        }
        return logDir;
    }

    /**
     * No existence check; null when the expanded property is blank.
     */
    public static File getErrorsDir() {
        File errDir = createFileExpandingProperty(getProperty(EF_ERRORS_DIR));
        return errDir;
    }

    /**
     * Requires an existing directory that is writable; readability is not checked.
     */
    private static boolean isTraversable(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory() && dir.canWrite()) {
            return true;
        }
        return false;
    }

    // Utility to check for null or "" (after trim()ing)
    public static boolean isVoid(String value) {
    	return (value == null || value.trim().length() == 0);
    }

    /**
     * Never returns null; blank input gives an empty array. A blank delim uses StringTokenizer's
     * default whitespace set. Empty tokens are collapsed, so "a,,b" with "," gives ["a", "b"].
     */
    public static String[] tokens(String string, String delim) {
        String[] tokens = (String[])null;
        if (!Utils.isVoid(string)) {
            StringTokenizer stringTokenizer;
            if (Utils.isVoid(delim)) {
                stringTokenizer = new StringTokenizer(string);
            } else {
                stringTokenizer = new StringTokenizer(string, delim);
            }
            tokens = new String[stringTokenizer.countTokens()];
            int i = 0;
            while (stringTokenizer.hasMoreTokens()) {
                tokens[i] = stringTokenizer.nextToken();
                i++;
            }
        } else {
            tokens = new String[0];
        }
        return tokens;
    }
    
    public static String[] tokens( String string ) {
        return tokens(string, null);
    }

    public static boolean isTrue( String value ) {
        boolean isTrue = false;
        if (!Utils.isVoid(value)) {
            String s = value.trim();
            isTrue = s.equalsIgnoreCase("true") ||
            		 s.equalsIgnoreCase("yes")  ||
                     s.equalsIgnoreCase("on");
        }
        return isTrue;
    }

    /**
     * isTrue and isFalse are not complements: "maybe" or blank makes both false.
     */
    public static boolean isFalse( String value ) {
    	boolean isFalse = false;
    	if (!Utils.isVoid(value)) {
    		String s = value.trim();
    		isFalse = s.equalsIgnoreCase("false") ||
    				  s.equalsIgnoreCase("no")    ||
    				  s.equalsIgnoreCase("off");
        }
    	return isFalse;
    }

    /**
     * The name must be non-blank, not reserved and a Java identifier. "EF_USER", "1abc" and
     * "my-var" are all rejected.
     */
    public static boolean isValidPropertyName( String prop ) {
        if (Utils.isVoid(prop) || RESERVED_KEYWORDS.contains(prop) || !SourceVersion.isIdentifier(prop))
        {
            return false;
        }
        return true;
    }

    /**
     * "//agent1/svc" gives "svc" and "//agent1/a/b" gives "b". A value not starting with "//" is
     * returned unchanged, and blank gives "".
     */
    public static String uriToService( String uri ) {
        String uriToService = "";
        if (!Utils.isVoid(uri)) {
            if (uri.startsWith("//")) {
                int last = uri.lastIndexOf("/");
                if (last >= 0) {
                    uriToService = uri.substring(last+1, uri.length());
                }
            } else {
                uriToService = uri;
            }
        }
        return uriToService;
    }

    /**
     * service must be non-null. Agent "a1" with service "svc" gives "//a1/svc"; a service already
     * starting with "//" is kept as is.
     */
    public static String serviceToUri( String agentID, String service ) {
        String uri = null;
        if (service.startsWith("//")) {
            uri = service;
        } else {
            uri = "//" + agentID +"/"+service;
        }
        return uri;
    }

    /**
     * Only a leading "//" counts. "//a1/svc" gives "a1", while "//a1" with no slash after the
     * agent gives "".
     */
    public static String uriToAgent( String uri ) {
        String uriToAgent = "";
        if (!Utils.isVoid(uri)) {
            int start = uri.indexOf("//");
            if (start == 0) {
                uri = uri.substring(2);
                int end = uri.indexOf("/");
                if (end >= 0) {
                    uriToAgent = uri.substring(0, end);
                }
            }
        }
        return uriToAgent;
    }

    /**
     * Case-insensitive "win" prefix of os.name.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }

	public static String expand(String value) {
		return expand(value, MY_PROPS);
	}

	/**
	 * The extra properties are copied first and MY_PROPS second, so the root variables win on a
	 * shared key. EF_PLUGIN_PATH from the current context is set last and wins over both.
	 */
	public static String expand(String value, Properties extra) {
		Properties p = new Properties();
		p.putAll(extra);

		// When extra is MY_PROPS itself, it was already copied and a second copy would change
		// nothing.
		if (extra != MY_PROPS) {
			p.putAll(MY_PROPS);
		}

        String pluginPath = ContextUtils.getContext().getPluginPath();
        if (!Utils.isVoid(pluginPath)) {
            p.setProperty(Utils.EF_PLUGIN_PATH, pluginPath);
        }

		return raldanorProperties.getProperty(value, p);
	}

	/**
	 * True only when both strings are non-blank and value no longer contains specialString.
	 */
	public static boolean isExpanded(String value, String specialString) {
		if (Utils.isVoid(value)) {
			return false;
		}

		if (Utils.isVoid(specialString)) {
			return false;
		}

		return !value.contains(specialString);
	}

	/**
	 * Checks if the given string contains any character not alphanumeric or among
	 * [@\-_.] and the first char should be equal to '_' or a letter or a digit
	 *
	 * @param string The string to be checked;
	 * @return true if the string contains any special char or first char
	 * is not a letter/digit/_, false if not
	 */
	public static boolean hasSpecialChar( String string ) {
		boolean hasSpecialChar = false;

		if (!Utils.isVoid(string)) {
			char c;

			StringCharacterIterator iter = new StringCharacterIterator(string);
			c = iter.first();

			// check the first char: '@', '-' and '.' are not allowed here
			if (!Character.isLetterOrDigit(c) && c != '_') {
				hasSpecialChar = true;
			} else {
				c = iter.next();
			}
			while (!hasSpecialChar && c != CharacterIterator.DONE) {
				if (!Character.isLetterOrDigit(c)
					&& c != '@'
					&& c != '-'
					&& c != '_'
					&& c != '.') {
					hasSpecialChar = true;
				} else {
					c = iter.next();
				}
			}
		}
		return hasSpecialChar;
	}

	/**
	 * A blank argument falls back to the expanded EF_ROOT property. Only EF_ROOT and EF_LIB are
	 * updated; with "/opt/ef" on Unix, EF_LIB becomes "/opt/ef/WEBAPP/lib".
	 */
	public static void setEfRoot(String efRoot) {
	    if (isVoid(efRoot)) {
	        efRoot = expand(raldanorProperties.getProperty(EF_ROOT));
	    }
	    MY_PROPS.setProperty(EF_ROOT, efRoot);
        MY_PROPS.setProperty("EF_LIB", efRoot+File.separator+"WEBAPP"+File.separator+"lib");
        Utils.efRoot = efRoot;
    }

	/**
	 * Each root is only filled while blank, so a value set earlier (for example by setEfRoot)
	 * survives a later load.
	 */
	private static void loadVariables() {
	    
	    if(isVoid(efRoot)) {
	        efRoot = getRequiredProperty(EF_ROOT);
	    }
	    
        if (isVoid(efDynamicRoot)) {
            efDynamicRoot = getProperty(EF_DYNAMIC_ROOT, efRoot);
	        
	        // fall back to EF_ROOT when the dynamic root is blank
	        if(isVoid(efDynamicRoot)) {
	            efDynamicRoot = efRoot;
	        }
        }
        
        if (isVoid(efConfRoot)) {
            efConfRoot = getRequiredProperty(EF_CONF_ROOT);
	    }
	    
	    if(isVoid(efDataRoot)) {
	        efDataRoot = getRequiredProperty(EF_DATA_ROOT);
	    }
	    
	    if(isVoid(efLogDir)) {
	        efLogDir = getRequiredProperty(EF_LOGDIR);
	    }

	    MY_PROPS.setProperty(EF_ROOT, efRoot);
        MY_PROPS.setProperty("EF_LIB", efRoot+File.separator+"WEBAPP"+File.separator+"lib");
        MY_PROPS.setProperty(EF_DYNAMIC_ROOT, efDynamicRoot);
        MY_PROPS.setProperty(EF_CONF_ROOT, efConfRoot);
        MY_PROPS.setProperty(EF_DATA_ROOT, efDataRoot);
        MY_PROPS.setProperty(EF_LOGDIR, efLogDir);
    }

    private static String getRequiredProperty(String propertyName) {
        String propertyValue = getProperty(propertyName);

        if (isVoid(propertyValue)) {
            throw new IllegalStateException("Missing RaldaNor configuration property "+propertyName);
        }

        return propertyValue;
    }

	public static String getEfRoot() {
		return efRoot;
	}

	public static String getEfDynamicRoot() {
		return efDynamicRoot;
	}
	
	public static String getEfConfRoot() {
	    return efConfRoot;
	}

	public static String getEfDataRoot() {
		return efDataRoot;
	}

	/**
	 * Requires loadUtils first, since itsUtils is null before that.
	 */
	public static String getRootContext() {
		return itsUtils.getContextPath();
	}

	/**
	 * Returns the path for the given configuration file.
	 *
	 * @param subPath A relative path inside the configuration folder.
	 * @return The input composed with the ef root conf folder.
	 */
	 public static Path getConfPath(String subPath) {
        // Requires EF_ROOT to be loaded; a null root makes Paths.get throw.
        return Paths.get(getEfRoot(), "conf", subPath);
	}

	/**
	 * Returns the path for the given plugin configuration file.
	 *
	 * @param pluginName The name of the plugin.
	 * @param subPath A relative path inside the plugin configuration folder.
	 * @return The input composed with the plugin conf folder under the ef root folder.
	 */
	public static Path getConfPath(String pluginName, String subPath) {
        return Paths.get(getEfRoot(), "plugins", pluginName, "conf", subPath);
	}

    /**
     * Returns the path for the given custom configuration file.
     *
     * @param subPath A relative path inside the custom configuration folder.
     * @return The input composed with the raldanor folder under the ef conf root folder.
     */
     public static Path getCustomConfPath(String subPath) {
        return Paths.get(getEfConfRoot(), "raldanor", subPath);
    }

    /**
     * Returns the path for the given plugin custom configuration file.
     *
     * @param pluginName The name of the plugin.
     * @param subPath A relative path inside the plugin custom configuration folder.
     * @return The input composed with the plugin folder under the ef conf root folder.
     */
    public static Path getCustomConfPath(String pluginName, String subPath) {
        return Paths.get(getEfConfRoot(), "plugins", pluginName, subPath);
    }

	protected abstract String getContextPath();

	/**
	 * Returns null when the expanded value is blank.
	 */
	private static File createFileExpandingProperty(String prop) {
		String file = expand(prop);
		File fileToReturn = null;
        if (!isVoid(file)) {
        	fileToReturn = new File(file);
        }
    	return fileToReturn;
	}

	private static File staticConfFileForName(String confFileName) {
        return createFileExpandingProperty(EF_CONF_DIR + confFileName);
	}

	private static File customConfFileForName(String confFileName) {
        return createFileExpandingProperty("${" + EF_CONF_ROOT + "}/raldanor/" + confFileName);
	}

	public static void setServiceLocator(ServiceLocator locator) {
        itsLocator = locator;
    }

    /**
     * Returns null when key is null or no locator has been set.
     */
    public static <T> T locate(Class<T> key) {
        T located = null;
        if (key != null && itsLocator != null) {
            located = itsLocator.locate(key);
        }
        return located;
    }

    /**
     * The locator must be a PicoLocator and must be set before this call.
     */
    public static void initContainer() {
        ((PicoLocator) itsLocator).init();
    }

    /**
     * Replaces the hostname stored in a URI with a new hostname.
     * @param uri The URI for which the host must be changed
     * @param newhost The new hostname.
     * @return The URI with the given NEW host.
     *         If the uri already contains newhost (ignoring case) then nothing is done.
     * @throws IllegalArgumentException If expected parts are missing from the URI.
     */
    public static String changeUriHost(String uri, String newhost) throws IllegalArgumentException {
        if (isVoid(uri)) {
            throw new IllegalArgumentException("Parameter (uri) is null");
        }
        if (isVoid(newhost)) {
            throw new IllegalArgumentException("Parameter (newhost) is null");
        }

        // the host is prefixed with "//" string
        int idxDoubleSlash = uri.indexOf("//");
        if (idxDoubleSlash < 0) {
            throw new IllegalArgumentException("Port and/or '//' are not expressed in the URI (" + uri + ")");
        }
        // find ':' or '/' which starts after the host.
        int idxAfterHost = uri.indexOf(':', idxDoubleSlash);
        if (idxAfterHost < 0) {
            // Without a port, the host ends at the next '/'. Starting at idx+3 skips both slashes
            // and needs at least one host character.
            idxAfterHost = uri.indexOf('/', idxDoubleSlash + 3);
        }
        String uriHost;
        if (idxAfterHost > 0) {
            uriHost = uri.substring(idxDoubleSlash + 2, idxAfterHost);
        } else {
            uriHost = uri.substring(idxDoubleSlash + 2);
        }

        if (!newhost.equalsIgnoreCase(uriHost)) {
            // the comparison is made with IgnoreCase but in reality we replace
            // the hostname given to us.
            uri = uri.substring(0, idxDoubleSlash + 2) + newhost
                    + (idxAfterHost > 0 ? uri.substring(idxAfterHost) : "");
        }

        return uri;
    }

    /**
     * Fallback: "/x/demo/WEBAPP/f" gives "/x/demo". index-1 drops the separator before WEBAPP, and
     * index>=1 keeps the start in range.
     */
    public static String findPluginRoot(String file) {
        String pluginRoot = extractPluginDir(file);
        // if null and file contains "WEBAPP" string, possibly is in plugins folder...
        if (pluginRoot==null && file!=null) {
            int index=file.indexOf("WEBAPP");
            if (index>=1) {
                pluginRoot=file.substring(0, index -1);
            }
        }
        return pluginRoot;
    }

    /**
     * Example: with EF_ROOT "/opt/ef", "/opt/ef/plugins/demo/conf/a.xml" gives
     * "/opt/ef/plugins/demo". Returns null when the file is not under the plugins folder.
     */
    private static String extractPluginDir(String fileTmp) {
        String path = null;

        if (!Utils.isVoid(fileTmp)) {

            String file = fileTmp;
            String raldanorPlugins = Utils.getEfRoot() + File.separator + "plugins";

            // On Windows, forward slashes are turned into backslashes so the textual prefix test
            // matches.
            if (File.separatorChar == '\\') {
                file = file.replace('/', '\\');
                raldanorPlugins = raldanorPlugins.replace('/', '\\');
            }

            if (file.startsWith(raldanorPlugins)) {
                path = file.substring(raldanorPlugins.length());
                if (path.startsWith(File.separator)) {
                    path = path.substring(1);
                }
                int index = path.indexOf(File.separatorChar);
                if (index >= 0) {
                    path = path.substring(0, index);
                }
                path = raldanorPlugins + File.separator + path;
            }
        }

        return path;

    }

    /**
     * Get the path to the repository directory.
     *
     * @return The repository.
     */
    public static File getRepositoryDir() {
        // the default repository dir is $EF_ROOT/repository
        File dir = createFileExpandingProperty(getProperty(EF_REPOSITORY_DIR));
        if (dir == null || !dir.exists()) {
            dir = new File(getEfRoot(), REPOSITORY);
        }
        return dir;
    }

    /**
     * A null map gives an empty map. Null values are dropped, String[] values are stored by
     * reference, and other objects go through toString.
     */
    public static Map<String, String[]> convertValuesToStringArray(Map<String, ? extends Object> parameters) {
        Map<String, String[]> map = new HashMap<String, String[]>();

        if(parameters == null) {
            return map;
        }

        for (Map.Entry<String, ? extends Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof String[]) {
                map.put(entry.getKey(),(String[]) entry.getValue());
            }
            else if (entry.getValue() instanceof String) {
                map.put(entry.getKey(),new String[] {(String) entry.getValue()});
            }
            else if (entry.getValue() != null) {
                map.put(entry.getKey(),new String[] {entry.getValue().toString()});
            }
        }
        return map;
    }

    /**
     * Returns the Charset instance for the current JVM default charset.
     */
    public static Charset getPlatformCharset() {
        return Charset.defaultCharset();
    }

    /**
     * Returns the Charset instance for the default charset used in RaldaNor.
     */
    public static Charset getDefaultCharset() {
        return Utils.DEFAULT_ENCODING_CHARSET;
    }

	// Get local host network information.
    private static volatile Set<String> hostIpSet = null;

    /**
     * Double-checked lazy init: the set is built in a local and published once, and the volatile
     * field keeps readers from seeing a half-built set. On failure the field stays null, so the
     * next call tries again.
     */
    public static Set<String> getLocalServerAddresses() {
        if (hostIpSet==null) {
            // One initLock guards every lazy cache in this class, so the first callers of
            // different caches wait on each other.
            synchronized (initLock) {
                if (hostIpSet==null) {
                    Set<String> ipSet = new HashSet<String>();
                    try {
                        // Iterate over all network interfaces.
                        // This list contains both localhost address and public/private ip addresses.
                        List<InetAddress> allMyIps = getAllAddresses();
                        for (InetAddress addr : allMyIps) {
                              ipSet.add(addr.getHostAddress());
                        }
                    }
                    catch(java.net.UnknownHostException exc) {
                        throw new RuntimeException("Cannot determine local host network information", exc);
                    }
                    catch(java.net.SocketException exc) {
                        throw new RuntimeException("Error retrieving networking information from the local host", exc);
                    }
                    hostIpSet = Collections.unmodifiableSet(ipSet);
                }
            }
        }
        return hostIpSet;
    }

    private static volatile String hostIp = null;

    /**
     * When no configured endpoint is local, this caches "" rather than null, so the lookup is
     * never retried.
     */
    public static String getLocalServerAddress() {
        if (hostIp==null) {
            synchronized (initLock) {
                if (hostIp==null) {
                    hostIp = getAddress(getLocalServerEndpoint());
                }
            }
        }
        return hostIp;
    }

    private static List<InetAddress> getAllAddresses() throws UnknownHostException, SocketException {
        // Iterate over all network interfaces, skipping point-to-point ones.
        // This list contains both localhost address and public/private ip addresses.
        List<InetAddress> allAddr = new ArrayList<InetAddress>();
        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            NetworkInterface intf = en.nextElement();
            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
            while (enumIpAddr.hasMoreElements()) {
                InetAddress address = enumIpAddr.nextElement();
                // The test is on the interface but runs per address. Loopback addresses are kept.
                if (!intf.isPointToPoint()) {
                    allAddr.add(address);
                }
              }
        }
        return allAddr;
    }

    /**
     * Exact text match against getHostAddress values; hostnames are not resolved.
     */
    public static boolean isLocalIp(String ip) {
        return getLocalServerAddresses().contains(ip);
    }

    private static volatile List<String> serversAddresses = null;

    /**
     * Returns the list of NAMES / ADDRESSES of the servers.
     */
    public static List<String> getServersAddresses() {
        if (serversAddresses == null) {
            synchronized (initLock) {
                if (serversAddresses == null) {
                    List<String> tmpServersAddresses = new ArrayList<String>();
                    for (String endpoint : getServersEndpoints()) {
                        tmpServersAddresses.add(getAddress(endpoint));
                    }
                    serversAddresses = Collections.unmodifiableList(tmpServersAddresses);
                }
            }
        }
        return serversAddresses;
    }

    private static String getAddress(String endpoint) {
        if (Utils.isVoid(endpoint)) {
            return "";
        }
        else {
            return endpoint.split(":")[0].trim();
        }
    }

    private static volatile String localEndpoint = null;

    public static String getLocalServerEndpoint() {
        if (localEndpoint==null) {
            synchronized (initLock) {
                if (localEndpoint==null) {

                    localEndpoint = getLocalEndpoint(getServersEndpoints());

                }
            }
        }
        return localEndpoint;
    }

    /**
     * The first endpoint whose address is local wins, in configured order. Entries are already
     * trimmed by getEndpoints.
     */
    private static String getLocalEndpoint(List<String> endpoints) {
        for(String endpoint : endpoints) {
            String address = endpoint.split(":")[0];
            if (Utils.isLocalIp(address)) {
                return endpoint;
            }
        }
        // no system was found
        return "";
    }

    private static volatile List<String> serversEndpoints = null;

    /**
     * Read once per JVM; later changes to ef.enterprise.servers are not seen. A blank property
     * gives an empty list.
     */
    public static List<String> getServersEndpoints() {
        if (serversEndpoints==null) {
            synchronized (initLock) {
                if (serversEndpoints==null){
                    serversEndpoints = Collections.unmodifiableList(getEndpoints(Utils.getProperty(Utils.EF_ENTERPRISE_SERVERS)));
                }
            }
        }
        return serversEndpoints;
    }

    /**
     * "a:1, ,b:2" gives ["a:1", "b:2"]; blank entries are dropped.
     */
    private static List<String> getEndpoints(String hostsProperty) {
        List<String> endpoints = new ArrayList<String>();
        if(!Utils.isVoid(hostsProperty)) {
            for(String address : hostsProperty.split(",")) {
                address = address.trim();
                if (!Utils.isVoid(address)) {
                    endpoints.add(address);
                }
            }
        }
        return endpoints;
    }

    /**
     * JVM start time in milliseconds since the epoch; it stays constant until the process
     * restarts.
     */
    public static long getCacheTimestamp(){
        return ManagementFactory.getRuntimeMXBean().getStartTime();
    }

    /**
     * Only logs, never throws. Any vendor whose name does not contain "oracle" is logged as an
     * error.
     */
    public static void checkJavaVersion(Log logger) {
        String javaVendor = System.getProperty("java.vendor");
        String javaVersion = System.getProperty("java.version");

        if (javaVendor.toLowerCase().contains("oracle")) {
            logger.info("Java Version ("+javaVendor+" "+javaVersion+")");
        } else {
            logger.error("Java Version ("+javaVendor+" "+javaVersion+") is NOT SUPPORTED");
        }
    }

    /**
     * The custom conf root is tried first. The EF_ROOT/conf file is returned even if it does not
     * exist either.
     */
    public static File getConfFile(String name) {

        File file = new File(getEfConfRoot() + "/raldanor", name);

        if(!file.exists()) {
            file = new File(getEfRoot() + "/conf", name);
        }

        return file;
    }

}
