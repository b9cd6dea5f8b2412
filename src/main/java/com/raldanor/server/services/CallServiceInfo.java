/*
 * Parses an ef:call-service element into the target sdf and URI, the acting user, the
 * reuse-spooler and ignore-errors flags, ef:with-option parameters and triggers. A user call must
 * be given its user. A system call takes the user from the element's user attribute and binds it
 * to the target's authority. Checks run in order: tag, then URI, then user. Each failure is logged
 * and thrown as CallServiceInfoException before any later field is read.
 */
package com.raldanor.server.services;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.CallServiceUtil;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.Trigger;
import com.raldanor.server.utils.ServerUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CallServiceInfo {

    private static final String EF_CALL_SERVICE = "ef:call-service";
    private static final String EF_WITH_OPTION = "ef:with-option";

    private static final String SDF = "sdf";
    private static final String URI = "uri";
    private static final String USER = "user";
    private static final String REUSE_SPOOLER = "reuse-spooler";
    private static final String IGNORE_ERRORS = "ignore-errors";

    private String serviceSdf;
    private final String serviceUri;
    private final Map<String, String[]> options;

    private final boolean isSystemCall;
    private final boolean reuseSpooler;
    private final boolean ignoreErrors;
    // returned as an unmodifiable List
    private final List<Trigger> triggers;

    private User user;

    /**
     * Constructs a new <code>CallServiceInfo</code> with an user.
     * @param element the call service element
     * @param user the associated user
     * @throws InvalidTriggerExcepion in case the trigger structure is invalid
     * @throws CallServiceInfoException in case the element is invalid
     */
    public CallServiceInfo(final Element element, final User user)
            throws InvalidTriggerExcepion, CallServiceInfoException {
        this(element, false, user);
    }

    /**
     * Constructs a new system <code>CallServiceInfo</code>; the user is
     * read from the element.
     * @param element the call service element
     * @throws InvalidTriggerExcepion in case the trigger structure is invalid
     * @throws CallServiceInfoException in case the element is invalid
     */
    public CallServiceInfo(final Element element) throws InvalidTriggerExcepion,
            CallServiceInfoException {
        this(element, true, null);
    }

    private CallServiceInfo(final Element element, final boolean isSystemCall,
            final User user) throws InvalidTriggerExcepion,
            CallServiceInfoException {

        // getNodeName includes the prefix, so only the literal name ef:call-service is accepted;
        // x:call-service would fail.
        if (!element.getNodeName().equals(EF_CALL_SERVICE)) {
            getLog().error(
                    "Invalid tag, expected (" + EF_CALL_SERVICE + "), was ("
                            + element.getNodeName() + ")");
            throw new CallServiceInfoException(
                    "Invalid tag, expected (" + EF_CALL_SERVICE + "), was ("
                            + element.getNodeName() + ")");
        }

        this.isSystemCall = isSystemCall;

        // getAttribute returns an empty string for a missing attribute, so an absent sdf becomes
        // null, both for callers and for the authority lookup.
        this.serviceSdf = element.getAttribute(SDF);
        if (this.serviceSdf.isEmpty()) {
            this.serviceSdf = null;
        }
        // Unlike the user and option values, the URI is stored without expansion.
        this.serviceUri = element.getAttribute(URI);
        if (Utils.isVoid(this.serviceUri)) {
            getLog().error("Service URI not specified");
            throw new CallServiceInfoException("Service URI not specified");
        }

        // The value is expanded even when it will be ignored, so the warning shows the expanded
        // name.
        String u = Utils.expand(element.getAttribute(USER));
        // There are three outcomes. A given user wins, and a user attribute only draws a warning.
        // A system call with a user attribute gets a new User bound to the target's authority.
        // Every other case fails; for example, a user call with a null user fails even when the
        // element names a user.
        if (user != null) {
            // a user is given only for non system calls
            assert (!isSystemCall);
            if (element.hasAttribute(USER)) {
                getLog()
                        .warn(
                                "You cannot specify the (user) attribute"
                                        + " when emitting a <ef:call-service>, ignoring the specified user ("
                                        + u + ")");
            }
            this.setUser(user);
        } else {
            if (isSystemCall && element.hasAttribute(USER)) {
                final String authority = ServerUtils.getAuthority(
                        this.serviceSdf, this.serviceUri);
                this.setUser(new User(u), authority);
            } else {
                // user null and (isSystemCall == false)
                // or
                // user null and (element does not have a user)
                getLog().error("No user specified");
                throw new CallServiceInfoException("No user specified");
            }
        }

        // Both flags default to false when their attribute is absent.
        this.reuseSpooler = XMLUtils.getAttributeAsBoolean(element,
                REUSE_SPOOLER, false, getLog());

        this.ignoreErrors = XMLUtils.getAttributeAsBoolean(element,
                IGNORE_ERRORS, false, getLog());

        // getElementsByTagName searches all descendants. Options and triggers nested deeper, for
        // example inside a child call-service element, are collected too.
        this.options = findParameters(element);

        NodeList triggersNodes = element.getElementsByTagName("ef:trigger"); 
        // The count is used only in the debug message; createTriggers receives the node list
        // itself.
        int numTriggers = ((triggersNodes != null) ? triggersNodes.getLength() : 0);
        getLog().debug(
                "Found (" + numTriggers + ") service triggers");
        this.triggers = CallServiceUtil.createTriggers(triggersNodes, isSystemCall);
    }

    /**
     * Used only for system calls. The new User is stored, rebound, and then put to use on the
     * authority, in that order.
     */
    private void setUser(final User user, final String authority) {
        this.setUser(user);
        this.user.rebind(authority);
        this.user.use(authority);
    }

    private void setUser(final User user) {
        this.user = user;
    }

    // ////////
    // ////// private methods
    // ////////

    private static Map<String, String[]> findParameters(
            Element withOptionParent) {
        // Each option maps its id to a one-element array. A repeated id keeps the last value; for
        // example, a=1 followed by a=2 gives a -> ["2"].
        final Map<String, String[]> parameters = new HashMap<String, String[]>();
        final NodeList paramList = withOptionParent
                .getElementsByTagName(EF_WITH_OPTION);
        final int length = paramList.getLength();
        for (int i = 0; i < length; i++) {
            final Element param = (Element) paramList.item(i);
            String key = param.getAttribute("id");
            String value = param.getTextContent();
            if (!Utils.isVoid(key) && (value != null)) {
                // if it is void, anyway is invalid and it is
                // not added (so, it is of no interest to
                // expand it)
                value = Utils.expand(value);
                parameters.put(key, new String[] { value });
            }
        }
        return parameters;
    }

    // ////////
    // ////// public methods
    // ////////

    public String getServiceSdf() {
        return this.serviceSdf;
    }

    public String getServiceUri() {
        return this.serviceUri;
    }

    /**
     * The map is returned as is, so changes made by a caller are seen by this object.
     */
    public Map<String, String[]> getOptions() {
        return this.options;
    }

    public boolean isSystemCall() {
        return this.isSystemCall;
    }

    public boolean isReuseSpooler() {
        return this.reuseSpooler;
    }

    public boolean ignoreErrors() {
        return this.ignoreErrors;
    }

    /**
     * A new unmodifiable view is made on each call, over the same list.
     */
    public List<Trigger> getTriggers() {
        return Collections.unmodifiableList(this.triggers);
    }

    public User getUser() {
        return this.user;
    }

    // ////////
    // ////// private methods
    // ////////

    private Log getLog() {
        // The logger is looked up on every call, by the runtime class.
        return LogFactory.getLog(getClass());
    }
}
