/*
 * Collects the optional notification options through a Lombok builder and turns them into a map
 * from option name to value, in which a field left unset (null) has no entry at all. Each field's
 * option name is written only in toMap, so a new field needs its own putIfSet line there or it is
 * never passed.
 */
package com.ef.notifications.service;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;

/**
 * Options of the notification creation service, as read by the CreateNotification scriptlet.
 * Values not set are not passed, so the scriptlet's defaults apply.
 */
@Builder
public class NotificationServiceParameters {

    private final String severity;

    private final String category;

    private final String role;

    private final String user;

    private final String title;

    private final String body;

    private final String dedupId;

    /**
     * @return the set values keyed by the service option names.
     */
    public Map<String, String> toMap() {
        final Map<String, String> map = new HashMap<>();
        putIfSet(map, "severity", severity);
        putIfSet(map, "category", category);
        putIfSet(map, "role", role);
        putIfSet(map, "user", user);
        putIfSet(map, "title", title);
        putIfSet(map, "body", body);
        putIfSet(map, "dedupId", dedupId);
        return map;
    }

    /**
     * Skips null so an absent option is left out rather than sent as null; an empty string is
     * still added.
     */
    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
