package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.ef.configmanager.ConfigParam;
import com.ef.configmanager.ConfigType;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scriptlet class that saves the configuration changes received from the frontend.
 * <p>
 * Expected input:
 * - configuration (JSON): contains a "changes" array with change objects.
 * <p>
 * Expected behavior:
 * - The scriptlet groups changes by plugin and config file.
 * - For each group, it resolves global config file path and updates/removes parameters 
 *   by rewriting the associated config file content.
 * <p>
 * Each item of the "changes" array has the following fields:
 * <ul>
 *   <li><b>uid</b> (String): Unique identifier of the change.</li>
 *   <li><b>name</b> (String): Parameter name to add/update/remove.</li>
 *   <li><b>type</b> (String): Parameter type (e.g. STRING, PASSWORD).</li>
 *   <li><b>configFile</b> (String): Target config filename where the parameter must be persisted.</li>
 *   <li><b>plugin</b> (String): Plugin name.</li>
 *   <li><b>previousValue</b> (String): Previous value (kept for audit/debug/history).</li>
 *   <li><b>newValue</b> (String): New value. If empty/blank, the parameter is removed.</li>
 *   <li><b>restartRequired</b> (String, optional): Kept in the save history.</li>
 * </ul>
 * <p>
 * Operational requirements:
 * - Property: EF_CONF_ROOT. Used to build the global configuration path.
 * - Property: EF_ROOT. Must be defined.
 * - Property: EF_DATA_ROOT. Used to write the save history.
 * <p>
 * Persistence behavior:
 * - Parameters are removed when the provided value is blank.
 * - For STRING values: leading and trailing double/single quotes are stripped
 *   before persistence.
 * <p>
 * Save history:
 * - A single JSON audit file is written for the whole request.
 * - File name format: save-yyyy-MM-dd_HH-mm-ss.json
 * - Content includes save timestamp and the parsed changes under "changes".
 * - On POSIX systems, the file is enforced to owner-only permissions: rw-------
 * <p>
 * Possible outputs:
 * - SUCCESS: JSON descriptor with:
 *   - "message": "Saved" or "No changes to save"
 *   - "writtenFiles": array of written files with written/removed params.
 * - ERROR: Throws EFErrorException if required properties are missing/blank or if
 *   the request JSON is invalid or IO errors occur (the exception contains the error message).
 *
 * Example:
 * { "changes": [ { <b>uid</b>, <b>name</b>, <b>type</b>, <b>configFile</b>, <b>plugin</b>, <b>previousValue</b>, <b>newValue</b> } ] }
 */
public class SaveConfig extends AbstractScriptlet {

    /**
     * Request property that carries the whole JSON body with the "changes" array.
     */
    private static final String REQ_PARAM = "configuration";

    /**
     * A scriptlet is guaranteed to have a constructor having a single parameter of type {@link ScriptletEnvironment}.
     *
     * @param scriptletEnvironment {@link ScriptletEnvironment} object representing the scriptlet environment.
     */
    public SaveConfig(final ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * The only required interface of the scriptlet. In case of successful execution, it must return a valid string.
     * If any error occurs, it throws an {@link EFErrorException}.
     */
    public final String run() throws EFErrorException {
        return this.toJson();
    }

    /**
     * Save the changes to the configuration files.
     *
     * @return The result.
     *
     * @throws EFErrorException Thrown if any error occurs. It contains the error message.
     */
    public String toJson() throws EFErrorException {
        final String efConfRoot = this.getProperty("EF_CONF_ROOT");
        final String efDataRoot = this.getProperty("EF_DATA_ROOT");
        final String efRoot = this.getProperty("EF_ROOT");

        // All three roots are checked before the request is read, so a missing root stops the save
        // before any file is touched.
        if (StringUtils.isBlank(efConfRoot) || StringUtils.isBlank(efRoot) || StringUtils.isBlank(efDataRoot)) {
            final String message = "EF_CONF_ROOT, EF_DATA_ROOT, or EF_ROOT environment variables are not defined";
            this.getLog().error("EF_CONF_ROOT, EF_DATA_ROOT, or EF_ROOT environment variables are not defined");
            throw new EFErrorException("Config Manager Error", message);
        }

        JSONObject request = this.readRequestJson();
        JSONArray changesArray = request.optJSONArray("changes");

        // A missing or empty "changes" array returns "No changes to save". No config or history
        // file is written.
        if (changesArray == null || changesArray.isEmpty()) {
            return new SaveReport().toPrettyString();
        }

        Map<FileKey, List<Change>> changesByConfigFile = parseChanges(changesArray);
        SaveReport report = applyChangesPerConfigFile(changesByConfigFile, efConfRoot);

        // History is written only after every group was applied. An exception in any group leaves
        // no history file, but groups written before it stay written.
        saveChangesHistory(changesByConfigFile, efDataRoot);

        String reportStr = report.toPrettyString();
        this.getLog().info("Configuration changes:\n" + reportStr);
        return reportStr;
    }

    private static boolean isWithin(final Path path, final String baseFolder) {
        final Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Changes are flattened in group order. The LinkedHashMap keeps groups in first-seen order.
     */
    private void saveChangesHistory(Map<FileKey, List<Change>> changesByConfigFile, final String efDataRoot) throws EFErrorException {
        List<Change> allChanges = new ArrayList<>();
        for (List<Change> list : changesByConfigFile.values()) {
            allChanges.addAll(list);
        }

        writeSaveHistoryFile(efDataRoot, allChanges);
    }

    /**
     * Each (plugin, configFile) group is read once, gets all its changes applied in request order,
     * and is written once.
     */
    private SaveReport applyChangesPerConfigFile(Map<FileKey, List<Change>> changesByConfigFile, final String efConfRoot) throws EFErrorException {
        SaveReport report = new SaveReport();

        for (Map.Entry<FileKey, List<Change>> entry : changesByConfigFile.entrySet()) {
            FileKey fileKey = entry.getKey();
            String plugin = fileKey.getPlugin();
            String configFile = fileKey.getConfigFile();
            List<Change> incomingChanges = entry.getValue();

            Path targetPath = ConfigManagerUtils.buildConfigPath(ConfigType.GLOBAL, efConfRoot, plugin, configFile);
            if (targetPath != null && !isWithin(targetPath, efConfRoot)) {
                String message = "Invalid config file: " + configFile + " (plugin: " + plugin + ")";
                getLog().error(message);
                throw new EFErrorException("Config Manager Error", message);
            }
            String configFileContent;
            try {
                // The first override of a file starts from an empty global copy.
                configFileContent = targetPath != null && Files.exists(targetPath) ? ConfigManagerUtils.readFileIfExists(targetPath) : "";
            } catch (IOException e) {
                String message = "Cannot read global config file: " + targetPath;
                getLog().error(message);
                throw new EFErrorException("Config Manager Error", message);
            }
            // Gives updateOrRemoveParameter one entry per "\n"-separated line.
            configFileContent = ConfigManagerUtils.normalizeNewlines(configFileContent);

            JSONArray writtenParams = new JSONArray();
            JSONArray removedParams = new JSONArray();

            for (Change change : incomingChanges) {
                String value = change.getNewValue();
                String type = change.getType();
                final String normalizedValue = ConfigManagerUtils.normalizeValue(value);

                // A null new value is passed as "", so the parameter is removed.
                configFileContent = updateOrRemoveParameter(plugin, configFile, configFileContent, change.getName(),
                        (value == null ? "" : value));

                // PASSWORD values are masked as "***" in the returned report.
                JSONObject detail = new JSONObject()
                        .put("name", change.getName())
                        .put("previousValue", "PASSWORD".equals(type) ? "***" : change.getPreviousValue())
                        .put("newValue", "PASSWORD".equals(type) ? "***" : change.getNewValue());

                // Uses the same emptiness test as updateOrRemoveParameter, so the report matches
                // what was done to the file.
                if (normalizedValue.isEmpty()) {
                    removedParams.put(detail);
                }
                else {
                    writtenParams.put(detail);
                }
            }

            // With a null path, the changes are computed but nothing is written, and the group is
            // left out of the report.
            if (targetPath != null) {
                ConfigManagerUtils.writeFile(targetPath, configFileContent, getLog());

                report.writtenFiles.put(new JSONObject().put("plugin", plugin)
                        .put("configFile", configFile)
                        .put("path", targetPath.toAbsolutePath())
                        .put("writtenParams", writtenParams)
                        .put("removedParams", removedParams));
            }
        }

        return report;
    }

    /**
     * The first matching parameter is replaced and any later duplicates are removed. A blank value
     * removes every occurrence. A non-blank value with no match is appended after one blank line.
     * A non-empty result always ends with "\n". Example: "A=1\nB=2\nA=3\n" with A=5 gives
     * renderParam(A, 5), then "B=2", then a trailing newline.
     */
    String updateOrRemoveParameter(final String plugin, final String configFile, final String text, final String name, final String value) {
        final String normalizedValue = ConfigManagerUtils.normalizeValue(value);
        // Limit -1 keeps trailing empty strings, so "a\n" becomes ["a", ""] and the final newline
        // survives the join.
        List<String> lines = new ArrayList<>(Arrays.asList(ConfigManagerUtils.normalizeNewlines(text).split("\n", -1)));
        boolean found = false;

        // The first occurrence is replaced (or removed if blank), any further occurrence is removed.
        for (int i = 0; i < lines.size(); i++) {
            // matchParam sees the text from line i to the end, so a parameter spanning several
            // lines is matched whole.
            String remainingContent = String.join("\n", lines.subList(i, lines.size()));

            ConfigParam param = ConfigManagerUtils.matchParam(plugin, configFile, remainingContent, ConfigType.GLOBAL);
            if (param != null && param.getName().equals(name)) {
                // Counts the lines the match spans, with the same -1 split used for the text.
                int linesInMatch = param.getRawText().split("\n", -1).length;

                if (!normalizedValue.isEmpty() && !found) {
                    // Math.min stops the clear at the end of the list.
                    lines.subList(i, Math.min(i + linesInMatch, lines.size())).clear();

                    final String rendered = ConfigManagerUtils.renderParam(name, value);
                    List<String> renderedLines = Arrays.asList(ConfigManagerUtils.normalizeNewlines(rendered).split("\n", -1));

                    lines.addAll(i, renderedLines);
                    found = true;
                    // Skips the inserted lines so the new rendering is not matched again on this
                    // pass.
                    i += renderedLines.size() - 1;
                }
                else {
                    for (int j = 0; j < linesInMatch; j++) {
                        // Removes the match one line at a time at the same index. The decrement
                        // below makes the line that shifted into i get examined next.
                        lines.remove(i);
                    }
                    i--;
                }
            }
        }

        if (!found && !normalizedValue.isEmpty()) {
            // Adds a blank separator line unless the text already ends with one. An empty list
            // gets no separator.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isEmpty()) {
                lines.add("");
            }
            lines.add(ConfigManagerUtils.renderParam(name, value));
        }

        String result = String.join("\n", lines);
        if (!result.isEmpty() && !result.endsWith("\n")) {
            result += "\n";
        }
   
        return result;
    }

    @VisibleForTesting
    Map<FileKey, List<Change>> parseChanges(JSONArray changesArray) {
        Map<FileKey, List<Change>> grouped = new LinkedHashMap<>();
        for (int i = 0; i < changesArray.length(); i++) {
            JSONObject changeItem = changesArray.optJSONObject(i);
            if (changeItem == null) {
                continue;
            }

            String uid = changeItem.getString("uid").trim();
            String name = changeItem.getString("name").trim();
            String type = changeItem.getString("type").trim();
            String configFile = changeItem.getString("configFile").trim();
            String plugin = changeItem.getString("plugin").trim();
            String previousValue = changeItem.getString("previousValue");
            String newValue = changeItem.getString("newValue");
            String restartRequired = changeItem.optString("restartRequired", null);

            if (name.isEmpty() || configFile.isEmpty()) {
                continue;
            }

            // Only STRING changes, matched case-insensitively, lose one matching pair of outer
            // quotes. "\"abc\"" and "'abc'" both become abc. "\"abc'" and a lone "\"" are left as
            // they are.
            if ("STRING".equalsIgnoreCase(type) && newValue != null && newValue.length() >= 2 &&
                    (newValue.startsWith("\"") && newValue.endsWith("\"") ||
                            newValue.startsWith("'") && newValue.endsWith("'"))) {
                newValue = newValue.substring(1, newValue.length() - 1);
            }

            Change change = new Change(uid, name, type, configFile, previousValue, newValue, plugin, restartRequired);
            FileKey fileKey = new FileKey(plugin, configFile);
            grouped.computeIfAbsent(fileKey, k -> new ArrayList<>()).add(change);
        }
        return grouped;
    }

    /**
     * A blank parameter and an unparsable one both end in EFErrorException.
     */
    private JSONObject readRequestJson() throws EFErrorException {
        final String raw = this.getProperty(REQ_PARAM);
        if (StringUtils.isBlank(raw)) {
            final String message = "Missing required parameter: " + REQ_PARAM;
            this.getLog().error("Missing required parameter: " + REQ_PARAM);
            throw new EFErrorException("Config Manager Error", message);
        }

        try {
            return new JSONObject(raw);
        }
        catch(Exception e) {
            final String message = "Invalid JSON in parameter: " + REQ_PARAM;
            this.getLog().error("Invalid JSON in parameter: " + REQ_PARAM);
            throw new EFErrorException("Config Manager Error", message);
        }
    }

    private void writeSaveHistoryFile(final String efDataRoot, final List<Change> allChanges) throws EFErrorException {
        Path historyDir = ConfigManagerUtils.getHistoryDir(efDataRoot);
        // The timestamp has one-second resolution. Together with CREATE_NEW, a second save in the
        // same second fails its history write after its config files are already written.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String saveTimeText = dateFormat.format(new Date(System.currentTimeMillis()));
        Path out = buildHistoryFilePath(historyDir, saveTimeText);
        JSONObject audit = buildAuditJson(allChanges, saveTimeText);
        writeJsonFile(historyDir, out, audit);
        // Applied only once the file exists.
        enforceOwnerOnlyPermissions(out);
    }

    private Path buildHistoryFilePath(Path historyDir, String timestampText) {
        String filename = "save-" + timestampText + ".json";
        return historyDir.resolve(filename);
    }

    private JSONObject buildAuditJson(List<Change> allChanges, String timestampText) {
        JSONArray arr = new JSONArray();
        for (Change change : allChanges) {
            arr.put(change.toJson());
        }

        return new JSONObject()
                .put("timestamp", timestampText)
                .put("changes", arr);
    }

    private void writeJsonFile(Path folder, Path out, JSONObject json) throws EFErrorException {
        try {
            Files.createDirectories(folder);
            byte[] bytes = json.toString(2).getBytes(StandardCharsets.UTF_8);
            // CREATE_NEW never overwrites. It fails if the file already exists.
            Files.write(out, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
        catch(IOException e) {
            String message = "Cannot write save history file: " + out.toAbsolutePath();
            this.getLog().error(message, e);
            throw new EFErrorException("Config Manager Error", message);
        }
    }

    private void enforceOwnerOnlyPermissions(Path out) {
        try {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-------");
            Files.setPosixFilePermissions(out, perms);
        }
        catch(UnsupportedOperationException e) {
            // Non-POSIX platform: skip strict permission enforcement.
        }
        catch(Exception e) {
            // Any other failure is only logged, and the save still succeeds.
            this.getLog().warn("Failed to set permissions for " + out + ": " + e.getMessage());
        }
    }

    @VisibleForTesting
    static final class Change {
        private final String uid;
        private final String name;
        private final String type;
        private final String configFile;
        private final String previousValue;
        private final String newValue;
        private final String plugin;
        private final String restartRequired;

        public Change(final String uid, final String name, final String type, final String configFile, final String previousValue,
                      final String newValue, final String plugin, final String restartRequired) {
            this.uid = uid;
            this.name = name;
            this.type = type;
            this.configFile = configFile;
            this.previousValue = previousValue;
            this.newValue = newValue;
            this.plugin = plugin;
            this.restartRequired = restartRequired;
        }

        /**
         * org.json drops a key whose value is null, so "restartRequired" is absent from the
         * history when it was not sent.
         */
        JSONObject toJson() {
            return new JSONObject()
                    .put("uid", uid)
                    .put("name", name)
                    .put("type", type)
                    .put("configFile", configFile)
                    .put("plugin", plugin)
                    .put("previousValue", previousValue)
                    .put("newValue", newValue)
                    .put("restartRequired", restartRequired);
        }

        public String getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getConfigFile() {
            return configFile;
        }

        public String getPreviousValue() {
            return previousValue;
        }

        public String getNewValue() {
            return newValue;
        }

        public String getPlugin() {
            return plugin;
        }

        public String getRestartRequired() {
            return restartRequired;
        }
    }

    @VisibleForTesting
    static final class FileKey {
        private final String plugin;
        private final String configFile;

        private FileKey(final String plugin, final String configFile) {
            this.plugin = plugin == null ? "" : plugin;
            this.configFile = configFile == null ? "" : configFile;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof FileKey)) {
                return false;
            }
            FileKey that = (FileKey) other;
            return plugin.equals(that.plugin) && configFile.equals(that.configFile);
        }

        @Override
        public int hashCode() {
            return Objects.hash(plugin, configFile);
        }

        @Override
        public String toString() {
            return String.format("%s:%s", this.plugin, this.configFile);
        }

        public String getPlugin() {
            return plugin;
        }

        public String getConfigFile() {
            return configFile;
        }
    }

    /**
     * The message depends only on writtenFiles, so "No changes to save" is also returned when no
     * group had a path to write.
     */
    private static final class SaveReport {
        final JSONArray writtenFiles = new JSONArray();

        JSONObject toJson() {
            return new JSONObject()
                    .put("message", writtenFiles.isEmpty() ? "No changes to save" : "Saved")
                    .put("writtenFiles", writtenFiles);
        }

        String toPrettyString() {
            return this.toJson().toString(2);
        }
    }

    /**
     * Returns the {@link Log} object for the current plugin.
     *
     * @return The {@link Log}.
     */
    private Log getLog() {
        return this.raldanor().getLog(ConfigManagerUtils.getPluginName());
    }
}
