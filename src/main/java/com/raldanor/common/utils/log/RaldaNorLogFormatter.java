package com.raldanor.common.utils.log;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;

import org.apache.log.LogEvent;
import org.apache.log.format.ExtendedPatternFormatter;
import org.apache.log.format.PatternFormatter;
import org.apache.log.util.StackIntrospector;

/**
 * RaldaNor logger formatter.
 *
 * The class below provides a simple extension of {@link ExtendedPatternFormatter} that was designed
 * to support the following substitutions:
 *
 * <ul>
 * <li><code>%{user}</code>
 * <li><code>%{class}</code>.
 * <li><code>%{method}</code>
 * <li><code>%{tid}</code>
 * <li><code>%{context:&lt;keyName&gt;}</code>
 * </ul>
 *
 *
 * <p>
 * When the caller is resolved to the {@code bsh.Reflect} machinery, the caller class and method
 * are taken from the logging context instead.
 */
public class RaldaNorLogFormatter extends ExtendedPatternFormatter {
    static final String EFORMAT = "%{time:yyyy/MM/dd HH:mm.ss:SSS} [%{user} -- %{context:uri}] "
            + "[%{thread}]%{class:short}.%{method:short}: %{message}\n%{throwable}";

    /**
     * The substitution token for the name of the calling class.
     */
    protected static final int TYPE_CLASS = 11;
    /**
     * These ids must not clash with ids the base formatters assign, or formatPatternRun would
     * route a token to the wrong handler.
     */
    protected static final int TYPE_METHOD = 12;
    protected static final int TYPE_USER = 13;
    protected static final int TYPE_TID = 14;
    protected static final int TYPE_CONTEXT = 15;

    protected static final String TYPE_CLASS_STR = "class";
    protected static final String TYPE_SHORT_STR = "short";

    protected static final String UNKNOWN_CLASS = "Unkown-Class";
    protected static final String TYPE_METHOD_STR = "method";
    protected static final String UNKOWN_METHOD = "Unkown-Method";
    protected static final String TYPE_USER_STR = "user";
    /**
     * Read once at class load; used when neither the logging context nor the current context knows
     * a user.
     */
    protected static final String UNKOWN_USER = System.getProperty("user.name");
    protected static final String TYPE_TID_STR = "tid";
    protected static final String TYPE_CONTEXT_STR = "context";

    // Bean Shell's Reflect Magic class
    private static final String BSH_MAGIC_CLASSNAME = "bsh.Reflect";
    private static final String BSH_MAGIC_METHOD_1 = "sun.reflect.NativeMethodAccessorImpl.invoke0";
    private static final String BSH_MAGIC_METHOD_2 = "sun.reflect.GeneratedMethodAccessor";

    // ------------------------------------------------------------------------
    // Constructor(s)
    // ------------------------------------------------------------------------

    /**
     * Default constructor
     */
    public RaldaNorLogFormatter() {
        this(EFORMAT);
    }

    /**
     * Constructor.
     *
     * @param pattern
     *            the pattern to use.
     */
    public RaldaNorLogFormatter(String pattern) {
        super(pattern);
    }

    /**
     * Maps the RaldaNor substitution tokens to their type ids.
     *
     * @return The type id of the given substitution token.
     */
    @Override
    protected int getTypeIdFor(String s) {
        // Token names match ignoring case; unknown names are resolved by the base formatter.
        if (s.equalsIgnoreCase(TYPE_CLASS_STR))
            return TYPE_CLASS;
        else if (s.equalsIgnoreCase(TYPE_METHOD_STR))
            return TYPE_METHOD;
        else if (s.equalsIgnoreCase(TYPE_USER_STR))
            return TYPE_USER;
        else if (s.equalsIgnoreCase(TYPE_TID_STR))
            return TYPE_TID;
        else if (s.equalsIgnoreCase(TYPE_CONTEXT_STR))
            return TYPE_CONTEXT;
        else return super.getTypeIdFor(s);
    } // getTypeIdFor

    @Override
    protected String formatPatternRun(LogEvent event, final PatternFormatter.PatternRun run) {
        switch (run.m_type) {
        case TYPE_CLASS:
            return getClass(run.m_format);
        case TYPE_METHOD:
            return getMethod(run.m_format);
        case TYPE_USER:
            return getUser(run.m_format);
        case TYPE_TID:
            return getTID(run.m_format);
        case TYPE_CONTEXT:
            return getLoggingContext(run.m_format);
        default:
            return super.formatPatternRun(event, run);
        }
    }

    private String getLoggingContext(String format) {
        // %{context:key} looks up key in the current logging context; a missing value prints as
        // empty, and a non-String value fails the cast.
        String value = (String) LoggingContext.getCurrentLoggingContext().get(format);
        if (value == null) value = "";
        return value;
    }

    private String getTID(String format) {
        // The TID entry must be an Integer; without it the thread name is printed.
        Integer tidInteger = (Integer) LoggingContext.getCurrentLoggingContext().get("TID");
        if (tidInteger != null)
            return tidInteger.toString();
        else return Thread.currentThread().getName();
    }

    /**
     * Returns the RaldaNor user.
     *
     * @param format
     *            the format requested (unused)
     * @return the user name, or the system user name when no user is known
     */
    protected String getUser(String format) {
        String user = null;
        LoggingContext loggingContext = LoggingContext.getCurrentLoggingContext();

        // Lookup order: EF_USER from the logging context, then the user of the current context,
        // then user.name.
        if (loggingContext.get("EF_USER") != null) user = loggingContext.get(
                "EF_USER").toString();

        if (user == null) {
            User u = ContextUtils.getContext().getUser();
            if (u != null) user = u.getUsername();
        }
        if (user == null) user = UNKOWN_USER;
        return user;
    }

    /**
     * Returns the class name from which the call to logger originated. Note that the class name may
     * be taken from the {@link LoggingContext} in order to track the code when runs scripts.
     *
     * @param format
     *            the format requested. May be {@value #TYPE_SHORT_STR} in order to strip package
     *            prefix from the class name
     * @return the name of the calling object
     */
    protected String getClass(String format) {
        String className = findCallerClassName();
        if (!Utils.isVoid(className)) {
            if (TYPE_SHORT_STR.equalsIgnoreCase(format)) {
                // With "short" the package is stripped, e.g. "com.x.Foo" becomes "Foo"; a name
                // without a dot is kept whole.
                final int pos = className.lastIndexOf('.');
                if (pos >= 0) className = className.substring(pos + 1);
            }
            return className;
        } else return UNKNOWN_CLASS;
    }

    private String findCallerClassName() {
        String className = "";
        Class<?> clazz = findCallerClass(Log.class);
        if (clazz != null) className = clazz.getName();
        // When no caller is found or it resolves to the BeanShell reflection class, the script
        // caller stored as log.caller.class is used instead; that value may also be void.
        if (Utils.isVoid(className) || className.startsWith(BSH_MAGIC_CLASSNAME)) className = (String) LoggingContext.getCurrentLoggingContext().get(
                "log.caller.class");
        return className;
    }

    protected String getMethod(String format) {
        final String method = findCallerMethod(format);
        if (!Utils.isVoid(method)) {
            return method;
        } else return UNKOWN_METHOD;
    }

    private String findCallerMethod(String format) {
        String method = "";
        Class<?> logCallerClazz = StackIntrospector.getCallerClass(Log.class);

        Class<?> clazz = findCallerClass(Log.class);
        if (clazz != null) {
            String className = clazz.getName();
            // If the class that called Log is the resolved caller, the method search starts from
            // Log; otherwise it starts from that intermediate logger, so the method found belongs
            // to the resolved class.
            Class<?> c = logCallerClazz == clazz ? Log.class : logCallerClazz;
            method = StackIntrospector.getCallerMethod(c);
            // With "short" the class name and its following dot are removed, e.g. "com.x.Foo.run"
            // with class "com.x.Foo" gives "run".
            if (TYPE_SHORT_STR.equalsIgnoreCase(format) && method.startsWith(className)) {
                method = method.substring(className.length() + 1);
            }
        }
        // Reflection accessor frames left by BeanShell calls are replaced by the script method
        // stored as log.caller.method.
        if (Utils.isVoid(method) || method.startsWith(BSH_MAGIC_METHOD_1)
                || method.startsWith(BSH_MAGIC_METHOD_2)) method = (String) LoggingContext.getCurrentLoggingContext().get(
                "log.caller.method");
        return method;
    }

    /**
     * Internal utility method to properly locate the owner of the log call.
     *
     * @see StackIntrospector
     *
     * @param base
     *            the class from which start the search of the caller (ideally a subclass of your
     *            EF logger)
     * @return the {@link Class} holding the method that originated the logging call.
     */
    private Class<?> findCallerClass(Class<?> base) {
        // If the first caller above base is itself a Log or commons-logging Log, the search moves
        // up one more frame; only one such wrapper level is skipped.
        Class<?> c = StackIntrospector.getCallerClass(base);
        if (c != null && classIsLoggable(c)) c = StackIntrospector.getCallerClass(c);
        return c;
    }

    /**
     * Check if the provided {@link Class} is a {@link Log} or a commons-logging
     * {@link org.apache.commons.logging.Log}.
     * @param c The {@link Class} to check
     * @return <code>true</code> in case the applicant is to be skipped
     */
    protected boolean classIsLoggable(Class<?> c) {
        // True means the class implements one of the two Log types and its frame must be skipped.
        if (Log.class.isAssignableFrom(c)
                || org.apache.commons.logging.Log.class.isAssignableFrom(c)) { return true; }
        return false;
    }
}
