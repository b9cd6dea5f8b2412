package com.raldanor.server.processor;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * base class for {@link EFSPCommand} 
 * 
 */
public abstract class AbstractCommand 
    implements EFSPCommand {
    /**
     * Attribute names written by addURI and keys that subclasses read from their elements.
     */
    protected static final String URI = "uri";
    protected static final String ENCODED_URI = "enc-uri";
    protected static final String NAME = "name";
    protected static final String EXPANDED = "expanded";
    protected static final String LOCALE = "locale";
    protected static final String PATTERN = "pattern";
    protected static final String LIFE_TIME = "life-time";
    
    /**
     * Captured once when the class loads, so a later change to the JVM default time zone does not
     * affect the default formatter.
     */
    private static final TimeZone DEFAULT_TZ = TimeZone.getDefault();

    /**
     * the default time format to use.
     */
    private static final String DEFAULT_PATTERN = "MMM dd, yyyy HH:mm:ss";
    
    /**
     * the delimiters for parsing locales.
     */
    private static final String LOCALE_DELIMITER = "_-@.";

    /**
     * processor properties
     */
    private Properties _properties;

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.server.processor.EFSPCommand#init(java.util.Properties)
     */
    @Override
    public void init(Properties properties) {
        this._properties = properties;
    }

    /**
     * @param prop properties key
     * @return  property value if any, null otherwise.
     */
    protected String getProperty(String prop) {
        return this._properties.getProperty(prop);
    }

    /**
     * @param pattern
     *            date pattern
     * @param locale
     *            locale
     * @return a time formatter
     */
    protected DateFormat getTimeFormatter(String pattern, String locale) {
        DateFormat formatter;
        // A void pattern gives the default pattern in the default locale, and the locale argument
        // is ignored. A custom pattern uses the parsed locale and the current default time zone
        // rather than DEFAULT_TZ.
        if (Utils.isVoid(pattern)) {
            // A new formatter is built on every call, so no instance is shared between callers.
            formatter = new SimpleDateFormat(DEFAULT_PATTERN);
            formatter.setTimeZone(DEFAULT_TZ);
        } else {
            formatter = new SimpleDateFormat(pattern, getLocale(locale));
        }
        return formatter;
    }
    
    /**
     * helper method to extract a user either from the environment or from the current context.
     * @param environment
     *            the command environment
     * @return the user
     */
    protected User getUser( Map<String, Object> environment ) {
        // A user passed in the environment takes precedence over the context user. The environment
        // map must not be null.
        User user = (User) environment.get(EFSPCommand.USER);
        if ( user == null ) {
            user = ContextUtils.getContext().getUser();
        }
        return user;
    }

    /**
     * 
     * @param localeStr
     *            locale string
     * @return a locale parsing the locale
     */
    private static Locale getLocale(String localeStr) {

        Locale locale = Locale.getDefault();

        if (!Utils.isVoid(localeStr)) {
            // StringTokenizer skips empty tokens, so "en_US" and "en-US" both give en/US, and
            // "_US" gives language "US". Tokens after the third are ignored.
            StringTokenizer tokenizer = new StringTokenizer(localeStr, LOCALE_DELIMITER);
            // A string made only of delimiters keeps the default locale's language, with no
            // country or variant.
            String language = tokenizer.hasMoreElements() ? tokenizer.nextToken() : locale.getLanguage();
            String country = tokenizer.hasMoreElements() ? tokenizer.nextToken() : "";
            String variant = tokenizer.hasMoreElements() ? tokenizer.nextToken() : "";

            locale = new Locale(language, country, variant);
        }

        return locale;
    }

    /**
     * @param element
     *            the target element
     * @param uri
     *            the uri to fix
     */
    protected void addURI(Element element, String uri) {
        // Both attributes are set, or neither.
        if (element != null && !Utils.isVoid(uri)) {
            element.setAttribute(URI, uri);
            // Uses the platform default charset. For example, "a b/c" becomes "a+b%2Fc".
            element.setAttribute(ENCODED_URI, URLEncoder.encode(uri));
        }
    }

    /**
     * @param root
     *            the root element.
     * @param tag
     *            the tag to search for
     * @return a list with all the tags in it
     */
    protected List<Element> getTags(Document root, String tag) {
        // The NodeList is copied into a list in document order. Changes made to the document while
        // the result is iterated do not shift it.
        NodeList nodes = root.getElementsByTagName(tag);
        int nodesLength = nodes.getLength();
        if ( getLog().isDebugEnabled() ) {
            getLog().debug("found (" + nodesLength + ") " + tag + " tags");
        }
        List<Element> list = new Vector<Element>(nodesLength);
        for (int i = 0; i < nodesLength; i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }
    
    /**
     * Default is true: subclasses that do not override this are skipped whenever the environment
     * has no REQUEST entry.
     */
    @Override
    public boolean requireClientSession() {
        return true;
    }

    /**
     * @return the {@link Log}
     */
    protected final Log getLog() {
        // Looked up by runtime class, so subclasses log under their own name.
        return LogFactory.getLog(getClass());
    }

}
