package com.ef;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("javadoc")
public class EfUtils {

    /** The record in the batch-descriptor that must contain the delegate Spooler URI */
    public static final String EF_SPOOLER_URI           = "EF_SPOOLER_URI";

    /** The record in the batch-descriptor that must contain the delegate RaldaNor-agent flavor */
    public static final String EF_SPOOLER_TYPE          = "EF_SPOOLER_TYPE";

    /** The record in the batch-descriptor that must contain the leased session's user */
    public static final String EF_USER                  = "EF_USER";
    
    /** If set, won't lease a new Spooler session, but reuse the record specified by this variable */
    public static final String EF_REUSE_SPOOLER         = "EF_REUSE_SPOOLER";
    
    /** If set, reset the TTL for the job on the spooler */
    public static final String EF_RESET_SPOOLER_TTL     = "EF_RESET_SPOOLER_TTL";

    /** If set, exports meta data from the spooler record into variables SPOOLER_<property> in this portal record */
    public static final String EF_EXPORT_SPOOLER_METADATA = "EF_EXPORT_SPOOLER_METADATA";


    /**
     * Checks if the input String is null, empty or only contains whitespace characters.
     * @param s the input
     * @return <code>true</code> if the input matches any of the cases above, <code>false</code> otherwise
     */
    public static boolean isVoid(String s) {
        // Whitespace-only input counts as void, so "  " is treated the same as null or "".
        return s==null || s.trim().isEmpty();
    }
    
    /**
     * Searches the first &lt;ef:error&gt; element in the passed node and if found
     * returns a EFError instance
     * @param node usually an XML document of an agent response
     * @return the first EFError found or null if none
     */
    public static EFError getFirstEFError(Node node) {
        // Only the first match in document order is used; any further ef:error elements are
        // ignored.
        Element eferror = XMLUtils.getFirstElementByTagName(node, "ef:error");
        if (eferror != null) {
            return new EFError(eferror);
        }
        return null;
    }

    public static enum JobStatus {
        Pending,
        Running,
        Done,
        Exit,
        Interrupted,
        Suspended,
        Unknown,
        Zombie,
        Expired;

        /**
         * values() returns a fresh array copy on each call, so it is cached once for the lookups
         * below.
         */
        private final static JobStatus[] VALUES = values();

        /**
         * Matching is exact and case-sensitive; null, "running" or any unlisted name yields
         * Unknown rather than an exception.
         */
        public static JobStatus forName(String name) {
            for (JobStatus status : VALUES) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
            return Unknown;
        }
    }

    public static enum SessionStatus {
        Pending,
        Starting,
        Running,
        Suspended,
        Closing,
        Closed,
        Failed,
        Error;

        private final static SessionStatus[] VALUES = values();

        /**
         * Unlisted names fall back to Pending. With assertions enabled, a non-blank unlisted name
         * fails the assert; null and blank names pass it.
         */
        public static SessionStatus forName(String name) {
            for (SessionStatus status : VALUES) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
            // should never happen
            assert EfUtils.isVoid(name);
            return Pending;
        }
    }

    public static enum DelegateSessionStatus {
        Pending,
        Starting,
        Running,
        Suspended,
        Closing,
        Closed,
        Failed,
        Error,
        Unknown;

        private final static DelegateSessionStatus[] VALUES = values();

        public static DelegateSessionStatus forName(String name) {
            for (DelegateSessionStatus status : VALUES) {
                if (status.name().equals(name)) {
                    return status;
                }
            }
            // should never happen
            assert EfUtils.isVoid(name);
            return Pending;
        }

        /**
         * Unknown has no SessionStatus counterpart and maps to null, so callers must handle a null
         * result.
         */
        public SessionStatus asSessionStatus() {
            switch (this) {
            case Pending:
                return SessionStatus.Pending;
            case Starting:
                return SessionStatus.Starting;
            case Running:
                return SessionStatus.Running;
            case Suspended:
                return SessionStatus.Suspended;
            case Closing:
                return SessionStatus.Closing;
            case Closed:
                return SessionStatus.Closed;
            case Failed:
                return SessionStatus.Failed;
            case Error:
                return SessionStatus.Error;
            case Unknown:
            default:
                return null;
            }
        }
    }

    /** ISO 8601 date format with numeric time zone offset */
    private static final String ISO8601_DATEFORMAT             = "yyyy-MM-dd'T'HH:mm:ssZ";
    
    /** return an ISO 8601 formatted string from a timestamp */
    public static String formatAsISO8601(long timestamp) {
        return formatAsISO8601(new Date(timestamp));
    }
    
    /** return an ISO 8601 formatted string from a date */
    public static String formatAsISO8601(Date date) {
        // A new formatter is created per call because SimpleDateFormat instances are not
        // thread-safe. The zone is the JVM default and the offset has no colon, e.g. "+0100".
        SimpleDateFormat sdf = new SimpleDateFormat(ISO8601_DATEFORMAT, Locale.ROOT);

        return sdf.format(date);
    }
}
