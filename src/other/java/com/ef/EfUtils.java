package com.ef;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EfUtils {

    // EF configuration constants
    public final static String EF_RESET_SPOOLER_TTL = "EF_RESET_SPOOLER_TTL";
    /**
     * Keys written by ServiceParametersBuilder.reuseSpooler.
     */
    public final static String EF_REUSE_SPOOLER = "EF_REUSE_SPOOLER";

    /**
     * Environment property that contains the <strong>uri</strong> of the spooler
     * associated to this service request
     */
    public final static String EF_SPOOLER_URI = "EF_SPOOLER_URI";
    /**
     * Environment property that contains the <strong>type</strong> of the spooler
     * associated to this service request
     */
    public final static String EF_SPOOLER_TYPE = "EF_SPOOLER_TYPE";

    /** Exports spooler metadata */
    public final static String EF_EXPORT_SPOOLER_METADATA = "EF_EXPORT_SPOOLER_METADATA";

    /** Environment property that contains the name of the requesting user. */
    public final static String EF_USER = "EF_USER";

    /**
     * Checks if a given value is void.<br />
     * A given string is considered to be void if it's null, of zero length or
     * contains only whitespace
     *
     * @param value
     *
     * @return <code>true</code> if the given string is void, <code>false</code>
     *         otherwise
     */
    public static boolean isVoid(String value) {
        // trim() strips characters up to U+0020, so "\t\n " is void. A string holding only a
        // non-breaking space is not void.
        return !(value != null && value.trim().length() != 0);
    }

    /**
     * Returns the first ef:error element under a given node (if any)
     *
     * @param node A valid XML DOM <strong>Node</strong>
     *
     * @return A valid instance of an EFError object
     */
    public static EFError getFirstEFError(Node node) {
        // Searches the whole subtree by qualified name "ef:error". Returns null when none is found
        // or when node is neither a Document nor an Element.
        final Element eferror = XMLUtils.getFirstElementByTagName(node, "ef:error");
        if (eferror != null) {
            return new EFError(eferror);
        }

        return null;
    }

    /**
     * Formats a date expressed as a milliseconds long value as an ISO-8601
     * date-timestamp.
     *
     * @param dateInMillis The date, expressed as a milliseconds long value
     *
     * @return The date expressed as an ISO-8601 date-timestamp
     */
    public static String formatAsISO8601(long dateInMillis) {
        return formatAsISO8601(new Date(dateInMillis));
    }

    /**
     * The ISO-8601 date format
     */
    private static final String ISO8601_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Formats a given date according to the ISO-8601 format.
     *
     * @param date The date to format
     *
     * @return The date as an ISO-8601 date-timestamp
     */
    public static String formatAsISO8601(Date date) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. The
        // root locale keeps the output independent of the default locale.
        final SimpleDateFormat sdf = new SimpleDateFormat(
                ISO8601_DATEFORMAT,
                Locale.ROOT);

        return sdf.format(date);
    }

    /**
     * The list of session statuses as they are defined in the
     * <code>ef-session-ws</code> WebService<br />
     * <strong>NOTE</strong>: These values <strong>MUST NEVER be changed</strong>
     * otherwise
     * <code>ef-session-ws</code> and other EF components will stop working!
     */
    public enum SessionStatus {

        /** A given session is pending */
        Pending,
        /** A given session is starting */
        Starting,
        /** A given session is currently running */
        Running,
        /** A given session has been suspended */
        Suspended,
        /** A given session is being closed */
        Closing,
        /** A given session has been closed */
        Closed,
        /** A given session is in a failed state */
        Failed,
        /** A given session is in an error state */
        Error;

        /**
         * Cached because values() returns a fresh array clone on every call.
         */
        private final static SessionStatus[] VALUES = values();

        /**
         * Gets a session status associated with a given name.
         *
         * @param Name A valid session status name
         *
         * @return The session status associated with the given name.
         */
        static public SessionStatus forName(String Name) {
            for (SessionStatus status : VALUES) {
                // Exact, case-sensitive match: "running" does not match Running.
                if (status.name().equals(Name)) {
                    return status;
                }
            }
            // An unknown non-blank name fails here only when assertions are enabled. Otherwise
            // that name, and any null or blank name, yields Pending.
            assert isVoid(Name);
            return Pending; // Default value
        }

    }

    /**
     * The list of job statuses as they are defined in the
     * <code>ef-session-ws</code> WebService
     * <strong>NOTE</strong>: These values <strong>MUST NEVER be changed</strong>
     * otherwise
     * <code>ef-session-ws</code> and other EF components will stop working!
     */
    public enum JobStatus {

        /** A pending task is a task waiting for being started */
        Pending,
        /** A running task is a task currently running */
        Running,
        /** A terminted task is a task successfully finished */
        Done,
        /** An exited task is a task that finished with errors */
        Exit,
        /**
         * An interrupted task is a task that has been deliberately killed by
         * end user
         */
        Interrupted,
        /** A suspended task is a task currently suspended */
        Suspended,
        /** <strong>Unknown</strong> task state */
        Unknown,
        /**
         * A zombie task is a task thar ended without giving a result to the
         * execution system
         */
        Zombie,
        /**
         * A expired task is a task that ended an has succeeded but might has
         * exceed maximum time limit
         */
        Expired;

        private static final JobStatus[] VALUES = values();

        /**
         * Returns the job status associated with a given name.
         *
         * @param Name A valid job status name
         *
         * @return The job status associated with the given name.
         */
        static public JobStatus forName(String Name) {
            for (JobStatus status : VALUES) {
                if (status.name().equals(Name)) {
                    return status;
                }
            }
            // Null, blank and unknown names all yield Unknown, with no assertion.
            return Unknown;
        }
    }

}
