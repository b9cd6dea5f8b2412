/*
 * Fixed notification severities, each printed as its display label; from() turns free text into
 * one, defaulting to INFO for null or unknown names.
 */
package com.ef.notifications;

public enum Severity {
    INFO("Info"),
    WARNING("Warning"),
    ERROR("Error"),
    CRITICAL("Critical");

    private final String label;

    Severity(String label) {
        this.label = label;
    }

    public static Severity from(String s) {
        if (s == null) return INFO;
        try {
            // Case and outer blanks are ignored, so " warning " gives WARNING.
            return Severity.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return INFO;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
