/*
 * Reads the interactive plug-in settings by key from the scriptlet environment on every call, with
 * no caching, and gives a default where one is needed.
 */
package com.ef.interactive.utils;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.TTL;

/**
 * The settings of the interactive plug-in, read from the scriptlet environment (the plug-in's
 * <code>.efconf</code> files).
 */
public final class Configuration {

    /**
     * Each constant's value is the key itself, so a setting is looked up under the same name as
     * its constant.
     */
    private static final String INTERACTIVE_DEFAULT_CLOSED_TTL = "INTERACTIVE_DEFAULT_CLOSED_TTL";
    private static final String INTERACTIVE_DEFAULT_FAILED_TTL = "INTERACTIVE_DEFAULT_FAILED_TTL";
    private static final String INTERACTIVE_DEFAULT_NEW_JOB_GRACE_PERIOD = "INTERACTIVE_DEFAULT_NEW_JOB_GRACE_PERIOD";
    private static final String INTERACTIVE_SESSION_PASSWORD_TTL = "INTERACTIVE_SESSION_PASSWORD_TTL";
    private static final String INTERACTIVE_SESSION_STARTING_HOOK = "INTERACTIVE_SESSION_STARTING_HOOK";
    private static final String INTERACTIVE_SESSION_CLOSING_HOOK = "INTERACTIVE_SESSION_CLOSING_HOOK";

    private Configuration() {
    }

    /**
     * @return the TTL given to the spooler of a session when it is closed (default 1d)
     */
    public static String getDefaultClosedTTL(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_DEFAULT_CLOSED_TTL, "1d");
    }

    /**
     * @return the TTL given to the spooler of a session when it fails (default 1d)
     */
    public static String getDefaultFailedTTL(ScriptletEnvironment raldanor) {
        // Same default as the closed TTL but a separate key, so failed and closed sessions can be
        // kept for different times.
        return raldanor.getEnvironment().getProperty(INTERACTIVE_DEFAULT_FAILED_TTL, "1d");
    }

    /**
     * @return the seconds a new job may stay out of the job cache before its session is closed
     *         (default 60)
     */
    public static int getDefaultNewJobGracePeriod(ScriptletEnvironment raldanor) {
        // Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException; "90"
        // gives 90 seconds.
        return Integer.parseInt(raldanor.getEnvironment().getProperty(INTERACTIVE_DEFAULT_NEW_JOB_GRACE_PERIOD, "60"));
    }

    /**
     * @return the lifetime of the credentials of a session, in TTL syntax (unset: never renewed)
     */
    public static String getPasswordTtl(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_SESSION_PASSWORD_TTL);
    }

    /**
     * @return the lifetime of the credentials of a session in milliseconds, 0 when unset
     */
    public static long getPasswordTtlMs(ScriptletEnvironment raldanor) {
        // Goes through getPasswordTtl, so the string and millisecond forms always read the same
        // setting.
        return TTL.getTime(getPasswordTtl(raldanor));
    }

    /**
     * @return the script run when a session becomes ready, or null
     */
    public static String getSessionStartingHook(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_SESSION_STARTING_HOOK);
    }

    /**
     * @return the script run when a session ends, or null
     */
    public static String getSessionClosingHook(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_SESSION_CLOSING_HOOK);
    }
}
