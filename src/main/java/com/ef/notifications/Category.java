/*
 * Fixed notification categories, each printed as its display label; from() turns free text into
 * one, defaulting to SYSTEM for null or unknown names.
 */
package com.ef.notifications;

public enum Category {
    SYSTEM("System"),
    SECURITY("Security"),
    SCHEDULER("Scheduler"),
    MAINTENANCE("Maintenance"),
    OTHER("Other");

    private final String label;

    Category(String label) {
        this.label = label;
    }

    public static Category from(String s) {
        if (s == null) return SYSTEM;
        try {
            // Case and surrounding blanks are ignored, so " security " gives SECURITY.
            return Category.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return SYSTEM;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
