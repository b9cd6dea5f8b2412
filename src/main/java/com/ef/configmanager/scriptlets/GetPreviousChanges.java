package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scriptlet that checks for configuration changes requiring component restart.
 * <p>
 * This scriptlet performs the following operations:
 * </p>
 * <ul>
 *   <li>Reads the component start times from their PID files</li>
 *   <li>Iterates through all configuration change history files</li>
 *   <li>Checks if components were restarted after the timestamp embedded in each audit filename</li>
 *   <li>Moves audit files with no pending restarts to the applied subfolder</li>
 *   <li>Returns which components still need to be restarted</li>
 * </ul>
 *
 * <h3>Component Types</h3>
 * <ul>
 *   <li><strong>server</strong> - tomcat/catalina.pid</li>
 *   <li><strong>proxy</strong> - ef.proxy.pid</li>
 *   <li><strong>agent</strong> - agent.remote.pid</li>
 *   <li><strong>shell</strong> - ef.shell.pid</li>
 *   <li><strong>derby</strong> - derby/derby.pid</li>
 * </ul>
 *
 */
public class GetPreviousChanges extends AbstractScriptlet {

    /**
     * Constructor.
     *
     * @param scriptletEnvironment
     *            the scriptlet environment
     */
    public GetPreviousChanges(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * Executes the restart check and returns the analysis results.
     *
     * @return JSON string with the results
     */
    public final String run()
            throws EFErrorException {
        return toJson();
    }

    /**
     * Analyzes configuration change history to determine which components require a restart.
     *
     * @return JSON string with the component start times and the pending audit files
     */
    public String toJson()
            throws EFErrorException {
        String efDataRoot = getProperty("EF_DATA_ROOT");
        String efLogDir = getProperty("EF_LOGDIR");

        if (StringUtils.isBlank(efDataRoot) || StringUtils.isBlank(efLogDir)) {
            String message = "EF_DATA_ROOT or EF_LOGDIR environment variables are not defined";
            getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }

        // Load component start times from their PID files
        Map<String, Long> startTimes = new HashMap<>();
        startTimes.put("server", ConfigManagerUtils.getComponentStartTime(efLogDir, "tomcat/catalina.pid", getLog()));
        startTimes.put("proxy", ConfigManagerUtils.getComponentStartTime(efLogDir, "ef.proxy.pid", getLog()));
        startTimes.put("agent", ConfigManagerUtils.getComponentStartTime(efLogDir, "agent.remote.pid", getLog()));
        startTimes.put("shell", ConfigManagerUtils.getComponentStartTime(efLogDir, "ef.shell.pid", getLog()));
        startTimes.put("derby", ConfigManagerUtils.getComponentStartTime(efLogDir, "derby/derby.pid", getLog()));

        // Read the audit files and check for restart requirements
        JSONArray pendingAuditFiles = processAuditFiles(efDataRoot, startTimes);

        return new PreviousChangesResponse(startTimes, pendingAuditFiles).toPrettyString();
    }

    private JSONArray processAuditFiles(String efDataRoot, Map<String, Long> startTimes) throws EFErrorException {
        JSONArray pendingAuditFiles = new JSONArray();
        Path historyDir = ConfigManagerUtils.getHistoryDir(efDataRoot);
        // No history folder yet means no recorded changes: an empty list, not an error.
        if (!Files.isDirectory(historyDir)) {
            return pendingAuditFiles;
        }
        // The glob only matches files directly in the history folder, so files already moved into
        // the applied subfolder are never picked up again.
        try (DirectoryStream<Path> directory = Files.newDirectoryStream(historyDir, "save-*.json")) {
            for (Path path : directory) {
                // A directory whose name happens to match the pattern is ignored.
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                String filename = path.getFileName().toString();
                // The restart check compares against the time in the filename, not the file's
                // modification time.
                long fileTimestamp = parseTimestampFromFilename(filename);
                // Names that do not parse are left in place and are neither reported nor moved.
                if (fileTimestamp < 0) {
                    continue;
                }
                // An unreadable or invalid audit file aborts the whole run; files already moved to
                // applied before it stay moved.
                JSONObject auditData = parseAuditFile(path, filename, fileTimestamp, startTimes);
                String pendingRestart = auditData.optString("pendingRestart", "");
                // An empty pendingRestart means every listed component has started since this
                // change, or the file listed none, so the file is archived.
                if (StringUtils.isNotBlank(pendingRestart)) {
                    pendingAuditFiles.put(auditData);
                } else {
                    markAsApplied(historyDir, path, filename);
                }
            }
        } catch (IOException e) {
            String message = "Error processing history directory: " + historyDir.toAbsolutePath();
            getLog().error(message, e);
            throw new EFErrorException("Config Manager Error", message);
        } catch (Exception e) {
            String message = "Error reading audit files: " + e.getMessage();
            getLog().error(message, e);
            throw new EFErrorException("Config Manager Error", message);
        }
        return pendingAuditFiles;
    }

    // ========================================================================
    // Helper Methods
    // ========================================================================

    /**
     * Collects components from a comma-separated restartRequired value into the target set.
     *
     * @param target the set where components will be collected
     * @param restartRequired comma-separated components to parse
     */
    private static void collectPendingRestartComponents(Set<String> target, String restartRequired) {
        // Example: " server, ,proxy,server" adds server and proxy; blank pieces are dropped and
        // the Set removes the duplicate.
        if (StringUtils.isNotBlank(restartRequired)) {
            String[] components = restartRequired.split(",");
            for (String component : components) {
                String trimmed = component.trim();
                if (StringUtils.isNotBlank(trimmed)) {
                    target.add(trimmed);
                }
            }
        }
    }

    private JSONObject parseAuditFile(Path auditFilePath, String filename, long fileTimestamp, Map<String, Long> startTimes) throws EFErrorException {
        JSONObject auditData;
        try {
            auditData = ConfigManagerUtils.readJsonFile(auditFilePath.toString());
        } catch (Exception e) {
            String message = "Error reading audit file: " + auditFilePath.toAbsolutePath();
            getLog().error(message, e);
            throw new EFErrorException("Config Manager Error", message);
        }
        Set<String> pendingRestartComponents = new LinkedHashSet<>();
        JSONArray changes = auditData.optJSONArray("changes");
        if (changes != null) {
            for (int j = 0; j < changes.length(); j++) {
                JSONObject change = changes.optJSONObject(j);
                // Entries that are not JSON objects are skipped.
                if (change == null) {
                    continue;
                }
                String restartRequired = change.optString("restartRequired", null);
                if (StringUtils.isNotBlank(restartRequired)) {
                    Set<String> modifiedComponents = new LinkedHashSet<>();
                    collectPendingRestartComponents(modifiedComponents, restartRequired);
                    for (String component : modifiedComponents) {
                        // Names other than the five loaded keys default to 0, so they stay pending
                        // for any positive file timestamp.
                        long lastStartTime = startTimes.getOrDefault(component, 0L);
                        // Strictly greater: a component started in the same millisecond as the
                        // change counts as restarted. Example: fileTimestamp 5000 with start time
                        // 5000 is not pending, with start time 4999 it is.
                        if (fileTimestamp > lastStartTime) {
                            pendingRestartComponents.add(component);
                        }
                    }
                }
            }
        }
        // These keys are added only to the returned object, never written back to the audit file.
        auditData.put("auditFile", filename);
        auditData.put("auditFilePath", auditFilePath.toAbsolutePath().toString());
        // Overwrites any pendingRestart already stored in the file; an empty string here is what
        // sends the file to applied.
        auditData.put("pendingRestart", String.join(",", pendingRestartComponents));
        return auditData;
    }

    private void markAsApplied(Path historyDir, Path auditFilePath, String filename) throws IOException {
        Path appliedDir = historyDir.resolve(HISTORY_APPLIED_CHANGES_SUBFOLDER);
        // No-op when the folder already exists.
        Files.createDirectories(appliedDir);
        Path auditFilePathApplied = appliedDir.resolve(filename);
        // A file of the same name already in applied is overwritten.
        Files.move(auditFilePath, auditFilePathApplied, StandardCopyOption.REPLACE_EXISTING);
        getLog().debug("Configuration audit file " + filename + " moved to " + appliedDir);
    }

    private long parseTimestampFromFilename(String filename) {
        // Expected shape is save-yyyy-MM-dd_HH-mm-ss.json. -1 marks an unusable name; the caller
        // skips every negative value, which also drops stamps before 1970.
        if (filename == null || !filename.startsWith("save-") || !filename.endsWith(".json")) {
            getLog().warn("File " + filename + " does not have the expected filename format.");
            return -1L;
        }
        String auditFileTimestampFormatted = filename.substring(
                "save-".length(),
                filename.length() - ".json".length()
        );
        try {
            // Created per call because SimpleDateFormat is not thread-safe. It parses in the JVM
            // default time zone and is lenient, so out-of-range fields roll over instead of
            // failing, and parse(String) may stop before the end of the text.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            Date date = formatter.parse(auditFileTimestampFormatted);
            return date == null ? -1L : date.getTime();
        } catch (ParseException e) {
            getLog().warn("Unable to parse timestamp from " + filename);
            return -1L;
        }
    }

    private Log getLog() {
        return raldanor().getLog(ConfigManagerUtils.getPluginName());
    }

    /** Subfolder where Config Manager stores applied configuration audit files. */
    private static final String HISTORY_APPLIED_CHANGES_SUBFOLDER = "applied";

    // ========================================================================
    // Inner Classes:
    // ========================================================================

    /**
     * Represents the response structure for the GetPreviousChanges scriptlet.
     * <p>
     * This inner class builds and formats the JSON response containing information
     * about component start times and pending audit files.
     * </p>
     */
    private static final class PreviousChangesResponse {

        private final JSONObject startTimes = new JSONObject();
        private final String pendingRestart;
        private final JSONArray pendingAuditFiles;

        /**
         * Constructs a response object with formatted data.
         *
         * @param startTimesMap map of component names to their epoch time
         * @param pendingAuditFiles array of audit files pending application
         */
        public PreviousChangesResponse(Map<String, Long> startTimesMap, JSONArray pendingAuditFiles) {
            // Same pattern and default time zone as the audit filenames, so the returned start
            // times can be compared directly with them.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            for (Map.Entry<String, Long> entry : startTimesMap.entrySet()) {
                // Keys become serverStartTime, proxyStartTime and so on.
                this.startTimes.put(entry.getKey() + "StartTime", sdf.format(new Date(entry.getValue())));
            }
            Set<String> allPendingRestartComponents = new LinkedHashSet<>();
            // Union over all pending files in first-seen order; for example "server,proxy" and
            // "proxy,agent" give "server,proxy,agent".
            for (int i = 0; i < pendingAuditFiles.length(); i++) {
                JSONObject pendingAuditFile = pendingAuditFiles.optJSONObject(i);
                if (pendingAuditFile != null) {
                    collectPendingRestartComponents(allPendingRestartComponents, pendingAuditFile.optString("pendingRestart", ""));
                }
            }
            this.pendingRestart = String.join(",", allPendingRestartComponents);
            this.pendingAuditFiles = pendingAuditFiles;
        }

        /**
         * Converts this response to a JSONObject.
         *
         * @return the JSON representation of this response
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject()
                    .put("pendingRestart", pendingRestart)
                    .put("pendingAuditFiles", pendingAuditFiles);
            // Start times are flattened into the top level, next to pendingRestart and
            // pendingAuditFiles.
            for (String key : startTimes.keySet()) {
                json.put(key, startTimes.get(key));
            }
            return json;
        }

        /**
         * Converts this response to a formatted JSON string.
         *
         * @return the pretty-printed JSON string representation of this response
         */
        public String toPrettyString() {
            return toJson().toString(2);
        }
    }
}
