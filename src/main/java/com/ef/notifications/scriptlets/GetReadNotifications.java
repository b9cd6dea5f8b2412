/*
 * Scriptlet that returns, as a Jackson-built JSON array, the notifications the calling user has
 * already read. The user is required, the role comes from the ACL check and the limit is parsed
 * leniently, all before the notification system is opened.
 */
package com.ef.notifications.scriptlets;

import com.ef.notifications.Notification;
import com.ef.notifications.NotificationSystem;
import com.ef.notifications.Role;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * <b>GetReadNotifications</b> scriptlet.
 */
public class GetReadNotifications extends AbstractNotificationScriptlet {

    /**
     * Reused by each run call to serialize the result list.
     */
    private final ObjectMapper mapper;

    public GetReadNotifications(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
        this.mapper = new ObjectMapper();
    }

    public final String run() throws EFErrorException {
        String user = getRequiredUser();
        Role role = resolveUserRole(user);
        int limit = getIntProperty("limit");
        return executeWithNotificationSystem(notificationSystem -> {
            /* Get all read notification for this user */
            List<Notification> notifications = notificationSystem.getReadNotificationsBy(user, role, limit);
            log().debug(
                    String.format("Found %d read notifications for user %s having role %s", notifications.size(), user,
                            role));
            // A serialization failure escapes the lambda and becomes an EFErrorException in
            // executeWithNotificationSystem.
            return this.mapper.writeValueAsString(notifications);
        });
    }
}
