/*
 * Scriptlet that removes expired notifications: it fetches their IDs, deletes them in one call and
 * reports the outcome as a JSON string.
 */
package com.ef.notifications.scriptlets;

import com.ef.notifications.NotificationSystem;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

import org.json.JSONObject;

/**
 * <b>CleanExpiredNotifications</b> scriptlet.
 */
public class CleanExpiredNotifications extends AbstractNotificationScriptlet {

    public CleanExpiredNotifications(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    public final String run() throws EFErrorException {
        return executeWithNotificationSystem(notificationSystem -> {
            List<String> expiredIds = notificationSystem.getExpiredNotificationIds();

            // Returns early so deleteNotificationsByIds is never called with an empty list; this
            // response has deletedCount 0 and no deletedIds key.
            if (expiredIds.isEmpty()) {
                log().info("No expired notifications found during cleanup.");
                return new JSONObject()
                        .put("message", "no expired notifications")
                        .put("deletedCount", 0)
                        .toString();
            }

            // Counted before deleting, so the report gives the number of IDs found: 3 IDs give
            // deletedCount 3, not the row count the delete affected.
            int deletedCount = expiredIds.size();
            notificationSystem.deleteNotificationsByIds(expiredIds);

            log().info(String.format("Cleanup completed: %d expired notifications deleted.", deletedCount));

            return new JSONObject()
                    .put("message", "cleanup completed")
                    .put("deletedCount", deletedCount)
                    .put("deletedIds", expiredIds)
                    .toString();
        });
    }
}
