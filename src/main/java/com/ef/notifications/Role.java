/*
 * Maps a role name to USER or ADMIN, ignoring case and surrounding spaces and falling back to
 * ADMIN instead of failing, e.g. " user " gives USER and "guest" gives ADMIN.
 */
package com.ef.notifications;

/**
 * Target role of a notification, and role of its reader.
 */
public enum Role {
    USER,
    ADMIN;

    /**
     * Ignores case and surrounding spaces. A null or unmatched name yields ADMIN, the default role
     * of a new {@link Notification}, instead of throwing.
     */
    public static Role from(String s) {
        if (s == null) return ADMIN;
        try {
            return Role.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return ADMIN;
        }
    }
}
