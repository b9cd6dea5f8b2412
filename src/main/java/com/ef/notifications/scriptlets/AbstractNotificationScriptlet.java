/*
 * Shared base for the notification scriptlets: it builds a NotificationSystem from the platform's
 * database settings, decides whether the caller is an admin or a regular user, and validates
 * scriptlet properties. The subclasses read and check their inputs first, then pass a lambda to
 * executeWithNotificationSystem. That method opens the system, runs the lambda and closes the
 * system again. Any exception along the way reaches the caller as an EFErrorException titled
 * NOTIFICATION_SYSTEM_ERROR.
 */
package com.ef.notifications.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.ef.notifications.NotificationException;
import com.ef.notifications.NotificationSystem;
import com.ef.notifications.Role;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.log.Log;

/**
 * Abstract base class for notification scriptlets.
 */
abstract class AbstractNotificationScriptlet extends AbstractScriptlet {

    protected static final String PLUGIN_NAME = "Notifications";

    /**
     * Title used by every EFErrorException thrown from this class.
     */
    protected static final String NOTIFICATION_SYSTEM_ERROR = "Notification system error";

    protected AbstractNotificationScriptlet(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * Reads the database URL, driver, user name and password settings again on each call.
     */
    protected NotificationSystem createNotificationSystem()
            throws MissingConfigurationException, UnauthorizedOperationException, NotificationException {
        String dbUrl = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_URL);
        String dbCustomDriver = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_DRIVER);
        String user = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_NAME);
        String pass = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_PASSWORD);
        return NotificationSystem.getInstance(dbUrl, dbCustomDriver, user, pass);
    }

    protected final String getRequiredUser() throws EFErrorException {
        String user = getUser();
        if (EfUtils.isVoid(user)) {
            throw new EFErrorException(NOTIFICATION_SYSTEM_ERROR, "Missing EF_USER environment variable.");
        }
        return user;
    }

    protected final String getRequiredProperty(String key) throws EFErrorException {
        String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException(NOTIFICATION_SYSTEM_ERROR, String.format("Missing required parameter: %s", key));
        }
        return value;
    }

    /**
     * Returns 0 both when the property is absent and when it is not an integer, so "25" gives 25
     * but "ten" gives 0; callers cannot tell these cases apart.
     */
    protected final int getIntProperty(String key) {
        String value = getProperty(key);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected Log log() {
        return raldanor().getLog(PLUGIN_NAME);
    }

    /**
     * Work to run against an open NotificationSystem; it may throw any Exception, which
     * executeWithNotificationSystem converts.
     */
    @FunctionalInterface
    protected interface NotificationSystemOperation<T> {

        T execute(NotificationSystem notificationSystem) throws Exception;

    }

    /**
     * The outer catch also covers failures from createNotificationSystem and from close(), so each
     * of them is logged and rethrown with the original exception's message.
     */
    protected final <T> T executeWithNotificationSystem(NotificationSystemOperation<T> operation)
            throws EFErrorException {
        try {
            try (NotificationSystem notificationSystem = createNotificationSystem()) {
                return operation.execute(notificationSystem);
            }
        } catch (Exception e) {
            String message = String.format("Error executing notification operation: %s", e.getMessage());
            log().error(message, e);
            throw new EFErrorException(NOTIFICATION_SYSTEM_ERROR, message);
        }
    }

    /**
     * ADMIN when the read check with allow priority passes for the listed rule string; any other
     * outcome, including a denial, yields USER.
     */
    protected Role resolveUserRole(String user) {
        return this.raldanor().checkAuthorization(user,
                "allow-to[applications:admin], allow-to[vdi:admin], admin-only", ScriptletEnvironment.AclAction.read,
                ScriptletEnvironment.AclPriority.allow)
                        ? Role.ADMIN
                        : Role.USER;
    }
}
