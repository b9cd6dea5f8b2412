/*
 * Scriptlet that records that the calling user, under the role from the ACL check, has read the
 * notification named by the required id property, then answers with a JSON message naming the
 * reader and the ID.
 */
package com.ef.notifications.scriptlets;

import com.ef.notifications.NotificationSystem;
import com.ef.notifications.Role;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.json.JSONObject;

/**
 * <b>MarkNotificationAsRead</b> scriptlet.
 */
public class MarkNotificationAsRead extends AbstractNotificationScriptlet {

    public MarkNotificationAsRead(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    public final String run() throws EFErrorException {
        String user = getRequiredUser();
        // Checked before the role lookup and before the system is opened, so a missing id fails
        // without any database work.
        String notificationId = getRequiredProperty("id");
        Role role = resolveUserRole(user);
        return executeWithNotificationSystem(notificationSystem -> {
            /* Mark notification as read by user */
            notificationSystem.markAsRead(notificationId, user, role);
            log().debug(
                    String.format("Notification id %s marked as read by %s with role %s", notificationId, user, role));
            // The response echoes the input ID and is built only after markAsRead returns without
            // throwing.
            JSONObject json = new JSONObject().put("message", String.format("read by %s", user)).put("notificationId",
                    notificationId);
            return json.toString();
        });
    }
}
