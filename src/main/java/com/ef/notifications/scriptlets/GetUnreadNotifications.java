/*
 * Scriptlet that returns, as a Jackson-built JSON array, the notifications the calling user has
 * not read yet. The required user, the ACL-derived role and the leniently parsed limit are all
 * settled before the system is opened.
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
 * <b>GetUnreadNotifications</b> scriptlet.
 */
public class GetUnreadNotifications extends AbstractNotificationScriptlet {

    /**
     * Reused by each run call to serialize the result list.
     */
    private final ObjectMapper mapper;

    public GetUnreadNotifications(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
        this.mapper = new ObjectMapper();
    }

    public final String run() throws EFErrorException {
        String user = getRequiredUser();
        Role role = resolveUserRole(user);
        int limit = getIntProperty("limit");
        return executeWithNotificationSystem(notificationSystem -> {
            /* Get all unread notification for this user */
            List<Notification> notifications = notificationSystem.getUnreadNotificationsBy(user, role, limit);
            log().debug(String.format("Found %d unread notifications for user %s having role %s", notifications.size(),
                    user, role));
            // A serialization failure escapes the lambda and surfaces as an EFErrorException from
            // executeWithNotificationSystem.
            return this.mapper.writeValueAsString(notifications);
        });
    }
}
