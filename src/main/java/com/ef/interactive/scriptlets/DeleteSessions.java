package com.ef.interactive.scriptlets;

import com.ef.EfUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerException;

/**
 * Scriptlet to set the TTL of interactive sessions based on date or session list.
 * This scriptlet supports two modes of operation:
 * 1. Time-based cleanup: Process sessions older than a specified date
 * 2. Session list cleanup: Process specific sessions by name
 *
 * Parameters:
 * - date: Date in format dd-MM-yyyy to set TTL for sessions older than this date
 * - sessions: Comma-separated list of session names to set TTL for
 * - ttl: Time-To-Live value (default: 1m)
 * - force: Force TTL setting regardless of session status (default: false)
 */
public class DeleteSessions extends AbstractInteractiveScriptlet {

    /**
     * Used when ttl is absent or blank. The string is passed to setTTL unchanged.
     */
    private static final String DEFAULT_TTL = "1m";
    private static final String DATE_FORMAT = "dd-MM-yyyy";

    // Session statuses that allow TTL modification without force flag
    private static final EfUtils.SessionStatus[] CLEANABLE_STATES = {
        EfUtils.SessionStatus.Error,
        EfUtils.SessionStatus.Failed,
        EfUtils.SessionStatus.Closed,
        EfUtils.SessionStatus.Closing
    };

    private final String dateParam;
    private final String sessionListParam;
    private final String ttl;
    private final boolean force;

    // Helper class to track session results
    private static class SessionResult {
        final String uri;
        final EfUtils.SessionStatus status;
        final String message;

        SessionResult(String uri, EfUtils.SessionStatus status, String message) {
            this.uri = uri;
            this.status = status;
            this.message = message;
        }
    }

    public DeleteSessions(ScriptletEnvironment raldanor) {
        super(raldanor);

        this.dateParam = getProperty("date");
        this.sessionListParam = getProperty("sessions");

        String ttlParam = getProperty("ttl");
        // A whitespace-only ttl falls back to the default. A non-blank value is kept untrimmed.
        this.ttl = (ttlParam != null && !ttlParam.trim().isEmpty()) ? ttlParam : DEFAULT_TTL;

        String forceParam = getProperty("force");
        // Only "true" or "yes", in any case, enable force. A missing value or anything else means
        // false.
        this.force = "true".equalsIgnoreCase(forceParam) || "yes".equalsIgnoreCase(forceParam);
    }

    public final String run() throws TransformerException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode result = mapper.createObjectNode();

        try {
            // Validate input parameters
            if (EfUtils.isVoid(this.dateParam) && EfUtils.isVoid(this.sessionListParam)) {
                result.put("error", "Missing required parameter");
                result.put("message", "Either 'date' or 'sessions' parameter must be provided");
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
            }

            if (!EfUtils.isVoid(this.dateParam) && !EfUtils.isVoid(this.sessionListParam)) {
                result.put("error", "Invalid parameters");
                result.put("message", "Cannot use both 'date' and 'sessions' parameters together");
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
            }

            // Collect per-session results
            List<SessionResult> succeeded = new ArrayList<>();
            List<SessionResult> skipped = new ArrayList<>();
            List<SessionResult> failed = new ArrayList<>();

            String mode = null;

            // Handle time-based cleanup
            if (!EfUtils.isVoid(this.dateParam)) {
                mode = "time-based";
                Date cutoffDate = parseDate(this.dateParam);
                // parseDate returns null on unparseable input, which is reported here instead of
                // throwing.
                if (cutoffDate == null) {
                    result.put("error", "Invalid date format");
                    result.put("message", String.format("Date must be in format: %s", DATE_FORMAT));
                    return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
                }
                result.put("cutoffDate", this.dateParam);

                // Find all sessions spoolers older than the cutoff date
                List<SpoolerDetails> foundSessionsSpoolers = findSessionsSpoolersOlderThan(cutoffDate);
                for (SpoolerDetails sessionSpooler : foundSessionsSpoolers) {
                    processSessionSpooler(sessionSpooler, succeeded, skipped, failed);
                }
            }
            // Handle session list cleanup
            else {
                mode = "session-list";
                // The session list is queried once and reused for every requested name.
                List<SpoolerDetails> sessionSpoolers = raldanor().queryAllInteractiveSessionsSpoolers();
                // Names are not deduplicated. Repeating a name processes its spoolers again and
                // adds them to the results again.
                String[] sessionNames = this.sessionListParam.split(",");

                for (String sessionName : sessionNames) {
                    sessionName = sessionName.trim();
                    // Blank entries, such as the middle one in "a,,b", are ignored.
                    if (!sessionName.isEmpty()) {
                        List<SpoolerDetails> foundSessionsSpoolers = findSessionsSpoolersByName(sessionSpoolers, sessionName);

                        // Process found sessions
                        if (foundSessionsSpoolers.isEmpty()) {
                            // The entry uses the requested name in the "uri" field. Its null
                            // status leaves "status" out of the output.
                            failed.add(new SessionResult(sessionName, null, "Session not found"));
                        }
                        for (SpoolerDetails spooler : foundSessionsSpoolers) {
                            processSessionSpooler(spooler, succeeded, skipped, failed);
                        }
                    }
                }
            }

            // Build comprehensive result
            result.put("mode", mode);
            result.put("force", this.force);
            result.put("ttl", this.ttl);

            // Add arrays with detailed information
            result.set("succeeded", createSessionArray(mapper, succeeded));
            result.set("skipped", createSessionArray(mapper, skipped));
            result.set("failed", createSessionArray(mapper, failed));

            // Set overall status
            if (!failed.isEmpty()) {
                result.put("status", "completed_with_errors");
            } else if (succeeded.isEmpty()) {
                result.put("status", "no_sessions_cleaned");
            } else {
                result.put("status", "success");
            }

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);

        } catch (Exception e) {
            result.put("error", "Cleanup failed");
            result.put("message", e.getMessage());
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result);
        }

    }

    private void processSessionSpooler(SpoolerDetails spooler, List<SessionResult> succeeded, List<SessionResult> skipped, List<SessionResult> failed) {
        // Check session status if not forcing
        EfUtils.SessionStatus status = EfUtils.SessionStatus.Error;
        try {
            SessionWrapper session = SessionFactory.wrap(raldanor(), spooler);
            if (session != null) {
                status = session.getStatus();

                // Check if cleanup should proceed
                if (force || isCleanableState(status)) {
                // Proceed with cleanup
                } else {
                    skipped.add(new SessionResult(spooler.getUri(), status, "Session status does not allow cleanup without force flag"));
                    return;
                }
            } else if (!force) {
                failed.add(new SessionResult(spooler.getUri(), status, "Failed to load session"));
                return;
            }

        } catch (Exception e) {
            // The same rule as above: with force, a load exception does not stop the TTL update.
            if (!force) {
                failed.add(new SessionResult(spooler.getUri(), status, "Error: " + e.getMessage()));
                return;
            }
        }

        // Additional safety check: verify it's a session spooler
        if (force && !raldanor().isInteractiveSessionSpooler(spooler)) {
            failed.add(new SessionResult(spooler.getUri(), status, "Not a session spooler"));
            return;
        }

        // Set TTL
        boolean ttlUpdated = updateSessionTTL(spooler.getUri());
        if (ttlUpdated) {
            succeeded.add(new SessionResult(spooler.getUri(), status, "Successfully set TTL"));
        } else {
            failed.add(new SessionResult(spooler.getUri(), status, "Failed to set TTL"));
        }

    }

    /**
     * Creates an array node with session results
     */
    private ArrayNode createSessionArray(ObjectMapper mapper, List<SessionResult> results) {
        ArrayNode array = mapper.createArrayNode();
        for (SessionResult sr : results) {
            ObjectNode node = mapper.createObjectNode();
            node.put("uri", sr.uri);
            if (sr.status != null) {
                node.put("status", sr.status.toString());
            }
            node.put("message", sr.message);
            array.add(node);
        }
        return array;
    }

    /**
     * Parses date string in dd-MM-yyyy format
     */
    private Date parseDate(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            // Strict parsing rejects impossible dates, such as day 31 of month 02.
            // DateFormat.parse(String) still accepts trailing characters after a valid date.
            sdf.setLenient(false);
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            getLog().error(String.format("Interactive Session Cleanup: Invalid date format (%s)", dateStr), e);
            return null;
        }
    }

    /**
     * Checks if session is in a cleanable state without force
     */
    private boolean isCleanableState(EfUtils.SessionStatus status) {
        for (EfUtils.SessionStatus cleanableStatus : CLEANABLE_STATES) {
            if (cleanableStatus == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds all session spoolers older than the specified date.
     * Date filtering is based on spooler modification time.
     */
    private List<SpoolerDetails> findSessionsSpoolersOlderThan(Date cutoffDate) {
        List<SpoolerDetails> oldSessions = new ArrayList<>();

        try {
            // Get all sessions spoolers
            List<SpoolerDetails> sessionSpoolers = raldanor().queryAllInteractiveSessionsSpoolers();

            // Check each session
            for (SpoolerDetails spooler : sessionSpoolers) {
                // Check modification time if available
                Date modificationTime = spooler.getModificationTime();
                // Only spoolers modified strictly before midnight of the cutoff day, in the
                // default time zone, are selected. Spoolers with no modification time are never
                // selected.
                if (modificationTime != null && modificationTime.before(cutoffDate)) {
                    oldSessions.add(spooler);
                }
            }
        } catch (Exception e) {
            // A failed query yields an empty list, so the run reports no_sessions_cleaned instead
            // of an error.
            getLog().warn("Interactive Session Cleanup: Failed to query all interactive sessions spoolers", e);
        }

        return oldSessions;
    }

    /**
     * Finds all session spoolers matching a given session name, compared
     * against the last element of the spooler path.
     */
    private List<SpoolerDetails> findSessionsSpoolersByName(List<SpoolerDetails> sessionSpoolers, String sessionName) {
        List<SpoolerDetails> foundSessions = new ArrayList<>();
        // Check each session
        for (SpoolerDetails spooler : sessionSpoolers) {
            String path = spooler.getPath();
            if (path != null) {
                File file = new File(path);
                // Exact, case-sensitive match on the last path element. Every spooler with that
                // name is returned, not just the first.
                if (sessionName.equals(file.getName())) {
                    foundSessions.add(spooler);
                }
            }
        }
        return foundSessions;
    }

    /*
     * Sets the configured TTL on the spooler of the given session.
     * Returns true when the TTL has been set successfully, false otherwise.
     */
    private boolean updateSessionTTL(String uri) {
        try {
            // A null spooler from getSpooler raises NullPointerException, which is logged and
            // reported as false below.
            return raldanor().getSpooler(uri).setTTL(this.ttl);
        } catch (NullPointerException e) {
            getLog().error(String.format("Interactive Session Cleanup: Unable to retrieve details of the spooler associated to the session %s", uri), e);
            return false;
        } catch (Exception e) {
            getLog().error(String.format("Interactive Session Cleanup: Failed to set TTL for session %s", uri), e);
            return false;
        }
    }
}
