/*
 * Scriptlet that creates one notification from its properties and reports whether it was stored or
 * absorbed by deduplication. The caller's role decides the target: a regular user is forced to the
 * USER role and to himself, while an admin supplies the role and the user. Inputs are read before
 * the notification system is opened. Inside it the notification is built, given an optional
 * deduplication deadline, and passed to addNotification, whose returned ID is then compared with
 * the notification's own.
 */
package com.ef.notifications.scriptlets;

import com.ef.EfUtils;
import com.ef.notifications.Category;
import com.ef.notifications.Notification;
import com.ef.notifications.NotificationSystem;
import com.ef.notifications.Role;
import com.ef.notifications.Severity;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

/**
 * <b>CreateNotification</b> scriptlet.
 */
public class CreateNotification extends AbstractNotificationScriptlet {

    /**
     * Environment property giving the deduplication window in minutes, read by applyDedupInterval.
     */
    static final String DEDUP_INTERVAL_PROPERTY = "NOTIFICATIONS_DEDUP_INTERVAL_MINUTES";

    public CreateNotification(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    public final String run() throws EFErrorException {
        Role role;
        String user;
        String efUser = getRequiredUser();
        if (Role.USER.equals(resolveUserRole(efUser))) {
            role = Role.USER;
            user = efUser;
            log().debug(String.format(
                    "Logged-in user %s is a regular user, forcing %s role and setting target user to himself", user,
                    role));
        } else {
            // For admins, role and user come straight from the properties, with no further checks
            // here.
            role = Role.from(getProperty("role"));
            user = getProperty("user");
            log().debug(String.format("Logged-in user %s is an admin, using %s role and user %s", efUser, role, user));
        }

        Severity severity = Severity.from(getProperty("severity"));
        Category category = Category.from(getProperty("category"));
        String title = getProperty("title");
        String body = getProperty("body");

        String dedupId = getProperty("dedupId");
        // Boolean.parseBoolean yields true only for "true" in any letter case, so an absent or
        // other value keeps the JSON response.
        boolean quiet = Boolean.parseBoolean(getProperty("quiet"));

        /* Create new notification */
        log().debug(String.format(
                "Creating notification using severity: %s, category: %s, role: %s, title: %s, body: %s, user: %s, dedupId: %s",
                severity, category, role, title, body, user, dedupId));

        return executeWithNotificationSystem(notificationSystem -> {
            // A void title falls back to "New notification"; body, user and dedupId are set
            // exactly as received.
            Notification notification = new Notification(severity, EfUtils.isVoid(title) ? "New notification" : title,
                    category, role);
            notification.setBody(body);
            notification.setUser(user);
            notification.setDedupId(dedupId);
            applyDedupInterval(notification);
            String id = notificationSystem.addNotification(notification);

            // A returned ID equal to the new notification's own ID means it was stored; any other
            // ID is treated as an existing duplicate and reported under notificationId.
            if (id.equals(notification.getId())) {
                log().debug(String.format("Notification created: %s", notification));
                // Quiet mode returns an empty string for both outcomes, after logging.
                if (quiet) {
                    return "";
                }
                JSONObject json = new JSONObject().put("message", "created").put("notificationId", id);
                return json.toString();
            } else {
                log().info(String.format(
                        "Notification with dedupId '%s' (category: %s, role: %s) was not created due to deduplication",
                        dedupId, notification.getCategory(), notification.getRole()));
                if (quiet) {
                    return "";
                }
                JSONObject json = new JSONObject().put("message", "deduplicated").put("dedupId", dedupId)
                        .put("notificationId", id);

                return json.toString();
            }
        });
    }

    /**
     * Sets the deduplication deadline to now plus the configured minutes: "15" gives a Timestamp
     * 15 minutes ahead and "0" gives the current instant. Blank, non-numeric or negative values,
     * and any exception while reading the property, return without calling setDedupInterval. The
     * notification then keeps whatever interval it already holds, and the 30 minutes in the log
     * text is not applied in this method.
     */
    private void applyDedupInterval(Notification notification) {
        try {
            String dedupInterval = raldanor().getEnvironment().getProperty(DEDUP_INTERVAL_PROPERTY);
            if (dedupInterval == null || dedupInterval.trim().isEmpty()) {
                return;
            }

            int minutes;
            try {
                minutes = Integer.parseInt(dedupInterval.trim());
            } catch (NumberFormatException e) {
                log().warn(String.format("Invalid %s in configuration, using default of %d minutes: %s",
                        DEDUP_INTERVAL_PROPERTY, 30, e.getMessage()));
                return;
            }

            if (minutes < 0) {
                log().warn(String.format("Found negative %s in configuration, using default of %d minutes",
                        DEDUP_INTERVAL_PROPERTY, 30));
                return;
            }

            notification.setDedupInterval(Timestamp.from(Instant.now().plus(minutes, ChronoUnit.MINUTES)));
            log().debug(String.format("Applied deduplication interval from config: %d minutes", minutes));
        } catch (Exception e) {
            // Property not configured - use default
            log().debug(String.format("Deduplication interval not configured, using default of %d minutes", 30));
        }
    }
}
