/*
 * Defines the contract for a serializable service. A service has a URI, a requesting user, string
 * environment properties, a spooler, an attribute map, error state and a DOM node form, and it is
 * updated from a finished process. Most constants are names of environment entries or attributes.
 * Others are output MIME types, prefixed names and default values. RemoveSpoolerService, for
 * example, exports several EF_ entries through setEnv and sets AVOID_CHMOD and
 * AVOID_CHANGE_OWNERSHIP as attributes.
 */
package com.raldanor.common.service;

import com.raldanor.common.User;

import java.io.Serializable;
import java.util.Properties;

import org.w3c.dom.Node;

public interface Service extends Serializable {

    public static final String COMMAND = "COMMAND";

    public static final String COMMAND_TYPE = "COMMAND_TYPE";

    public static final String EF_CONTEXT = "EF_CONTEXT";

    /**
     * This alias has the same value, "EF_CONTEXT", so both names reach the same entry.
     */
    @Deprecated
    public static final String CONTEXT = EF_CONTEXT;

    public static final String REQUEST_URL = "REQUEST_URL";

    public static final String SERVER_NAME = "SERVER_NAME";

    public static final String SERVER_PORT = "SERVER_PORT";

    public static final String PATH_TRANSLATED = "PATH_TRANSLATED";

    public static final String QUERY_STRING = "QUERY_STRING";

    public static final String HTTP_REFERER = "HTTP_REFERER";

    public static final String REMOTE_HOST = "REMOTE_HOST";

    public static final String REMOTE_ADDR = "REMOTE_ADDR";

    public static final String CURRENT_PATH = "CURRENT_PATH";

    public static final String EF_AGENT = "EF_AGENT";

    public static final String EF_SERVICE_ID = "EF_SERVICE_ID";

    public static final String EF_SERVICE_NAME = "EF_SERVICE_NAME";

    public static final String EF_SESSION = "EF_SESSION";

    public static final String EF_USER = "EF_USER";

    public static final String EF_LOGIN_NAME = "EF_LOGIN_NAME";

    public static final String EF_SPOOLER_URI = "EF_SPOOLER_URI";

    /**
     * RemoveSpoolerService exports these two keys with the spooler's name and owner name.
     */
    public static final String EF_SPOOLER_NAME = "EF_SPOOLER_NAME";

    public static final String EF_SPOOLER_OWNER = "EF_SPOOLER_OWNER";

    public static final String EF_USER_IS_GUEST = "EF_USER_IS_GUEST";

    public static final String EF_USER_SPOOLER_GUEST_ATTR_PREFIX = "EF_USER_SPOOLER_GUEST_ATTR_";

    public static final String EF_SPOOLER = "EF_SPOOLER";

    public static final String EF_REUSE_SPOOLER = "EF_REUSE_SPOOLER";

    public static final String EF_RESET_SPOOLER_TTL = "EF_RESET_SPOOLER_TTL";

    public static final String EF_WEBSERVICE_REQUEST = "EF_WEBSERVICE_REQUEST";

    public static final String EF_CALLSERVICE_REQUEST = "EF_CALLSERVICE_REQUEST";

    public static final String EF_RUN_OS_ACTION_AS_USER = "EF_RUN_OS_ACTION_AS_USER";

    public static final String EF_SCHEDULED_REQUEST = "EF_SCHEDULED_REQUEST";

    public static final String EF_TRIGGER_ID = "EF_TRIGGER_ID";

    public static final String EF_TRIGGER_GROUP = "EF_TRIGGER_GROUP";

    public static final String EF_TRIGGER_TIMES_FIRED = "EF_TRIGGER_TIMES_FIRED";

    public static final String EF_TRIGGER_IS_SYSTEM = "EF_TRIGGER_IS_SYSTEM";

    public static final String EF_TRIGGER_PREVIOUS_RUN_TIME = "EF_TRIGGER_PREVIOUS_RUN_TIME";
    public static final String EF_TRIGGER_CURRENT_RUN_TIME = "EF_TRIGGER_CURRENT_RUN_TIME";

    public static final String EF_LOGOUT_ON_SESSION_TIMEOUT = "EF_LOGOUT_ON_SESSION_TIMEOUT";

    public static final String EF_DOWNLOAD_URL = "EF_DOWNLOAD_URL";

    public static final String EF_RMI_CLIENT_HOST = "EF_RMI_CLIENT_HOST";

    /**
     * RemoveSpoolerAction only checks whether this attribute is present, not what its value is.
     */
    public static final String ON_AGENT_SIDE = "ON_AGENT_SIDE";

    public static final String OWNERSHIP_CHANGED = "OWNERSHIP_CHANGED";

    public static final String OWNS_SPOOLER = "OWNS_SPOOLER";

    /**
     * RemoveSpoolerService sets both of these attributes to Boolean.TRUE.
     */
    public static final String AVOID_CHANGE_OWNERSHIP = "AVOID_CHANGE_OWNERSHIP";

    public static final String AVOID_CHMOD = "AVOID_CHMOD";

    /**
     * If true generated output is also emitted to standard output.
     */
    public static final String EF_EMIT_OUTPUT = "EF_EMIT_OUTPUT";

    /**
     * A time to live of zero; the ServiceInfo of RemoveSpoolerService also reports 0 from TTL().
     */
    public static final long DEFAULT_TIME_TO_LIVE = 0;

    /**
     * RemoveSpoolerAction uses TEXT_XML_OUTPUT_TYPE as its output type.
     */
    public static final String TEXT_XML_OUTPUT_TYPE = "text/xml";

    public static final String TEXT_HTML_OUTPUT_TYPE = "text/html";

    public static final String TEXT_PLAIN_OUTPUT_TYPE = "text/plain";

    public static final String EF_BROWSER_NAME = "EF_BROWSER_NAME";

    public static final String EF_BROWSER_VERSION = "EF_BROWSER_VERSION";

    public static final String EF_ENTERPRISE_SERVERS = "EF_ENTERPRISE_SERVERS";

    public static final String LF = "\n";

    public static final String UNIQUE_ID = "unique_id";

    // output mode
    public static final String EF_OUTPUT_MODE = "EF_OUTPUT_MODE";

    // output type
    public static final String EF_OUTPUT = "ef:output";
    /**
     * These names carry the "ef:" prefix, in the same style as EF_OUTPUT.
     */
    public static final String EF_ERROR = "ef:error";
    public static final String EF_LOGIN = "ef:login";

    String URI();

    User getUser();

    /**
     * Values are strings, so numbers and booleans must be converted first, as RemoveSpoolerService
     * does with the TTL and the isReaper flag.
     */
    void setEnv(String key, String value);

    Properties getEnv();

    String getProperty(String name);

    Spooler getSpooler();

    boolean isReuseable();

    void setReuseable(boolean value);

    /**
     * RemoveSpoolerService overrides this method: it calls the base update and then reads the exit
     * code.
     */
    void update(Process process);

    Node toNode();

    boolean hasErrors();

    String getErrorMessage();

    /**
     * Attributes hold arbitrary objects next to the string environment, for example the agent
     * stored under "agent.info.key".
     */
    void setAttribute(String key, Object value);

    Object getAttribute(String key);

    void removeAttribute(String key);

    boolean hasAttribute(String key);

    boolean wantsStartDelimiter();

    /**
     * By default, service should want start-delimiter/end-delimiter emission to be sent to client.
     */
    void setWantsStartDelimiter(boolean value);

    /**
     * RemoveSpoolerService turns this off in its constructor.
     */
    boolean wantsEndDelimiter();

    /**
     * By default, service should want start-delimiter/end-delimiter emission to be sent to client.
     */
    void setWantsEndDelimiter(boolean value);
}
