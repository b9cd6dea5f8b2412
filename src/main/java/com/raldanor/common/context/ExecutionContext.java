package com.raldanor.common.context;

import com.raldanor.common.User;
import com.raldanor.server.ResponseProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The context information associated with current execution. The
 * {@link ExecutionContext} is a map of key/value pairs which result useful to
 * share data between different modules.
 * <p>
 * The {@link ExecutionContext} is useful in the recursive management of plugin,
 * in which it remains constant while recursion is going on, and it usually
 * contains the current user, the current request/response data and the root
 * plugin DOM.
 * <p>
 * The {@link ExecutionContext} is not equivalent to the state of the progress
 * of plugin invocation, which can be recovered from the DOM.
 * <p>
 * For instance the following entries are commonly used:
 * <ul>
 *  <li>{@link #USER} - the running commands/jobs will be executed with the effective privileges
 *                      of the specified {@link User}</li>
 *  <li>{@link #PLUGIN_PATH} - the path of the plugin being executed</li>
 *  <li>{@link #CALLING_PLUGIN_PATH} - the path of the calling plugin</li>
 *  <li>{@link #DOM_PATH} - the path of the DOM being manipulated/handled</li>
 *  <li>{@link #DOM} - the DOM represented by {@link Document} being handled</li>
 *  <li>{@link #REQUEST} - the http servlet request</li>
 *  <li>{@link #RESPONSE} - the http servlet response</li>
 * </ul>
 * 
 */
public class ExecutionContext {

    private static final String PREFIX = "execution.context.";

    /**
     * Description of the running user, by means of {@link User} object
     */
    public static final String USER = PREFIX + "user";

    /**
     * Plug-in path being executed
     */
    public static final String PLUGIN_PATH = PREFIX + "plugin.path";

    /**
     * Calling plugin path, if any.
     */
    public static final String CALLING_PLUGIN_PATH = PREFIX + "calling.plugin.path";

    /**
     * The path of the root DOM, usually the DOM being handled
     */
    public static final String DOM_PATH = PREFIX + "dom.path";

    /**
     * The root DOM being handled
     */
    public static final String DOM = PREFIX + "dom";

    /**
     * The request being handled
     */
    public static final String REQUEST = PREFIX + "request";

    /**
     * The response being handled
     */
    public static final String RESPONSE = PREFIX + "response";

    /**
     * Is scheduled task
     */
    public static final String IS_SCHEDULED_CONTEXT = PREFIX + "isScheduledContext";

    /**
     * Not exposed like the keys above, so callers go through the typed accessors.
     */
    private static final Object RESPONSE_PROPERTIES = PREFIX + "responseProperties";

    /**
     * Keys are mostly the PREFIX-built strings above. put() and get() accept any key, so other
     * modules can store their own entries alongside them.
     */
    private final Map<Object, Object> context;

    ExecutionContext() {
        context = new HashMap<>();
        // Every new context starts with this flag. As a result isEmpty() is never true on a fresh
        // context, and isScheduledContext() always has a value to unbox.
        this.setScheduledContext(false);
    }

    /**
     * Associates the specified user with this context.
     *
     * @param user
     *            an instance of user
     */
    public void setUser(User user) {
        // Like the other typed setters, a null argument is ignored rather than stored, so a
        // previously set value stays. Use remove() to drop an entry.
        if (user != null) {
            context.put(USER, user);
        }
    }

    /**
     * @return the user associated with this context
     */
    public User getUser() {
        // Returns null when no user was set. A non-User value stored under USER through put()
        // throws ClassCastException here.
        return (User) context.get(USER);
    }

    /**
     * Associates the specified value with this context.
     *
     * @param pluginPath
     *            the plug-in path being executed
     */
    public void setPluginPath(String pluginPath) {
        if (pluginPath != null) {
            context.put(PLUGIN_PATH, pluginPath);
        }
    }

    /**
     * @return the plug-in path being executed
     */
    public String getPluginPath() {
        return (String) context.get(PLUGIN_PATH);
    }

    /**
     * Associates the specified value with this context.
     *
     * @param pluginPath
     *            the path of the calling plug-in
     */
    public void setCallingPluginPath(String pluginPath) {
        if (pluginPath != null) {
            context.put(CALLING_PLUGIN_PATH, pluginPath);
        }
    }

    /**
     * @return the path of the calling plug-in
     */
    public String getCallingPluginPath() {
        return (String) context.get(CALLING_PLUGIN_PATH);
    }

    /**
     * Associates the specified value with this context.
     * 
     * @param domPath
     *            the path of the DOM being handled
     */
    public void setDomPath(String domPath) {
        if (domPath != null) {
            context.put(DOM_PATH, domPath);
        }
    }

    /**
     * @return the DOM path
     */
    public String getDomPath() {
        return (String) context.get(DOM_PATH);
    }

    /**
     * Associates the specified value with this context.
     * 
     * @param dom
     *            the DOM being handled
     */
    public void setDom(Document dom) {
        if (dom != null) {
            context.put(DOM, dom);
        }
    }

    /**
     * @return the {@link Document}
     */
    public Document getDom() {
        return (Document) context.get(DOM);
    }

    /**
     * Associates the specified value with this context.
     * 
     * @param request
     *            the http servlet request being handled
     */
    public void setRequest(HttpServletRequest request) {
        if (request != null) {
            context.put(REQUEST, request);
        }
    }

    /**
     * @return the http servlet request this information refers to
     */
    public HttpServletRequest getRequest() {
        return (HttpServletRequest) context.get(REQUEST);
    }

    /**
     * Associates the specified value with this context.
     * 
     * @param response
     *            the http servlet response being handled
     */
    public void setResponse(HttpServletResponse response) {
        if (response != null) {
            context.put(RESPONSE, response);
        }
    }

    /**
     * @return the http servlet response this information refers to
     */
    public HttpServletResponse getResponse() {
        return (HttpServletResponse) context.get(RESPONSE);
    }

    /**
     * Associates the specified value with this context.
     *
     * @param props the response properties
     */
    public void setResponseProperties(ResponseProperties props) {
        if (props != null) {
            context.put(RESPONSE_PROPERTIES, props);
        }
    }

    /**
     * @return the response properties associated with this context
     */
    public ResponseProperties getResponseProperties() {
        return (ResponseProperties) context.get(RESPONSE_PROPERTIES);
    }

    /**
     * Package-private: ContextUtils.clear() empties the map before dropping the thread-local
     * entry. This also removes the scheduled flag.
     */
    void clear() {
        this.context.clear();
    }

    public Object get(Object key) {
        return this.context.get(key);
    }

    /**
     * Unlike the typed setters, a null value is stored as is.
     */
    public void put(Object key, Object value) {
        this.context.put(key, value);
    }

    public void remove(Object key) {
        this.context.remove(key);
    }

    public boolean isEmpty() {
        return this.context.isEmpty();
    }

    public boolean isScheduledContext() {
        // Unboxing needs the flag to be present. After clear() or remove(IS_SCHEDULED_CONTEXT),
        // the null value throws NullPointerException.
        return (boolean)(this.get(IS_SCHEDULED_CONTEXT));
    }

    public void setScheduledContext(boolean isScheduledContext) {
        this.put(IS_SCHEDULED_CONTEXT, isScheduledContext);
    }

    @Override
    public String toString() {
        // Prints every entry, including request, response and DOM, through their own toString().
        return String.format("%s[%s]", this.getClass().getSimpleName(), this.context);
    }
}
