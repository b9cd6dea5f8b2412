package com.ef.configmanager;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common constant values and helper methods used by Config Manager server-side logic.
 */
public final class ConfigManagerUtils {
    private static final String PLUGIN_NAME = "config-manager";

    public static String getPluginName() {
        return PLUGIN_NAME;
    }

    // Error messages
    public static final String CONFIG_MANAGER_ERROR = "Config Manager Error";

    // Schema files base path
    public static final String SCHEMA_BASE_DIR = "plugins/config-manager/conf";

    // PID files path
    public static final String  SERVER_PID_FILE_PATH = "tomcat/catalina.pid";
    /**
     * PID paths are relative and are resolved against the log directory in getComponentStartTime.
     */
    public static final String  PROXY_PID_FILE_PATH = "ef.proxy.pid";
    public static final String  AGENT_PID_FILE_PATH = "agent.remote.pid";
    public static final String SHELL_PID_FILE_PATH = "ef.shell.pid";
    public static final String DERBY_PID_FILE_PATH = "derby/derby.pid";

    // Save History file naming conventions
    public static final String HISTORY_FILENAME_PREFIX = "save-";
    public static final String HISTORY_FILENAME_SUFFIX = ".json";
    /**
     * This pattern contains no spaces or colons, so it can be embedded in file names.
     */
    public static final String HISTORY_FILENAME_TIMESTAMP_PATTERN = "yyyy-MM-dd_HH-mm-ss";

    // Regex pattern for parsing key=value pairs with optional comments
    // Group 1: optional comment indicator (# or empty)
    // Group 2: parameter name
    // Group 3: value (may be quoted)
    public static final Pattern PARAM_PATTERN = Pattern.compile("^\\s*(#?)\\s*([A-Za-z0-9._]+)\\s*=\\s*(.*?)\\s*(?:(?<=\\s)#.*)?$");
    /**
     * Group 3 still holds any surrounding quotes, which unquoteAndUnescape removes. The value
     * stops at the first '#' that follows whitespace, so "  # FOO = bar # note" gives "#", "FOO"
     * and "bar", and "X=a#b" gives "a#b".
     */
    public static final int PARAM_PATTERN_VALUE_GROUP = 3;

    // Multi-line parameter pattern (for quoted values that span multiple lines)
    // Group 1: optional comment indicator (# or empty) - allows spaces before #
    // Group 2: parameter name - allows spaces around =
    // Group 3: quote character (" or ')
    // Group 4: quoted value (with escape sequences)
    public static final Pattern MULTI_LINE_PARAM_PATTERN = Pattern.compile(
            "^[ \\t]*(#?)[ \\t]*([A-Za-z0-9._]+)[ \\t]*=[ \\t]*([\"'])((?:(?!\\3)[^\\\\]|\\\\.)*?)\\3",
            Pattern.DOTALL
    );
    /**
     * Group 4 excludes the quotes. The \3 backreference requires the closing quote to match the
     * opening one. A quote of the other kind may appear inside the value.
     */
    public static final int MULTI_LINE_PARAM_PATTERN_VALUE_GROUP = 4;

    /**
     * Group 1 is the text after the first '#'; leading whitespace before '#' is allowed.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("^\\s*#(.*)$");

    public static final int JSON_INDENT_FACTOR = 2;

    // Default permissions: rwxrwxr-x (775)
    public static final String DEFAULT_FILE_PERMISSIONS = "rwxrwxr-x";


    /**
     * Writes UTF-8 content over the file, creating it (and its parent directories) when missing; a
     * created file gets the default permissions.
     */
    public static void writeFile(Path target, String content, Log log) throws EFErrorException {
        // Ensure parent directories exist
        try {
            Files.createDirectories(target.getParent());
        } catch (IOException e) {
            String message = "Cannot create directories for target file: " + target;
            log.error(message);
            throw new EFErrorException(CONFIG_MANAGER_ERROR, message);
        }

        boolean targetExisted = Files.exists(target);

        // Check write permissions
        if (targetExisted && !Files.isWritable(target)) {
            String message = "EF Portal Server cannot write to: " + target + " (permission denied)";
            log.error(message);
            throw new EFErrorException(CONFIG_MANAGER_ERROR, message);
        }

        // Write content to file
        try {
            Files.write(target,
                    content.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (IOException e) {
            String message = "Cannot write to target file: " + target;
            log.error(message);
            throw new EFErrorException(CONFIG_MANAGER_ERROR, message);
        }
        if (!targetExisted) {
            applyPermissions(target, log);
        }
    }

    /**
     * Sets rwxrwxr-x on the path. Any failure, including a non-POSIX file system, is only logged
     * and the call still returns normally. The warning is logged before the attempt, so it appears
     * even when setting permissions fails.
     */
    public static void applyPermissions(Path path, Log log) {
        try {
            // Apply when file was supposed to be just created.
            log.warn("Creating new file and applying default permissions: " + path.getFileName());
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString(DEFAULT_FILE_PERMISSIONS);
            Files.setPosixFilePermissions(path, perms);
        } catch (Exception e) {
            // Ignore if permissions cannot be set (non-POSIX systems)
            log.warn("Failed to set permissions for " + path + ": " + e.getMessage());
        }
    }

    // ======================= Parameter and Config Manipulation ================================

    /**
     * Build a fully qualified unique parameter identifier.
     * Format: "plugin:configFile:paramName"
     * Example: "remote-visualization:agent.conf:ANOTHER_COMMENTED_PARAM"
     *
     * @param plugin the plugin name
     * @param configFile the config file name (e.g., "env", "agent.conf")
     * @param paramName the parameter name (e.g., "ANOTHER_COMMENTED_PARAM")
     * @return formatted parameter UID string
     */
    public static String buildParamUid(String plugin, String configFile, String paramName) {
        // Parts are joined with ':' without escaping, so a colon inside a part makes the uid
        // ambiguous. A null part renders as "null".
        return String.format("%s:%s:%s", plugin, configFile, paramName);
    }

    /**
     * Check if a value needs to be quoted in the config file.
     * A value needs quotes if it contains whitespace or quote characters.
     */
    public static boolean needsQuotes(String v) {
        // Decides quoting on the value as given. renderParam passes it already normalized and
        // trimmed, so a '\r' arrives here as '\n'. A '#' does not trigger quoting.
        if (v == null) return false;
        // quote if contains whitespace or chars commonly needing shell escaping
        return v.contains("\n") || v.contains(" ") || v.contains("\t")
                || v.contains("\"") || v.contains("'");
    }

    /**
     * Escape a string value for use in quoted config file values.
     * Escapes backslashes and double quotes.
     */
    public static String escapeForQuotes(String str) {
        if (str == null) return "";
        // Backslashes are escaped first so the backslashes added for quotes are not doubled: a"b\c
        // becomes a\"b\\c. Single quotes are left alone because the value is wrapped in double
        // quotes.
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Render a parameter as a config file assignment line.
     * Automatically quotes values if necessary.
     * Format: KEY=value or KEY="quoted value"
     */
    public static String renderParam(String name, String value) {
        // Quoting is decided on the trimmed value, so " a b " renders as X="a b". Null or blank
        // input renders as "X=".
        String normalizedValue = normalizeValue(value);
        if (needsQuotes(normalizedValue)) {
            return name + "=\"" + escapeForQuotes(normalizedValue) + "\"";
        } else {
            return name + "=" + normalizedValue;
        }
    }

    /**
     * Read and parse a JSON file.
     *
     * @param filePath the path to the JSON file
     * @return the parsed JSONObject
     * @throws IOException if the file cannot be read
     * @throws JSONException if the file contains invalid JSON
     */
    public static JSONObject readJsonFile(String filePath) throws IOException, org.json.JSONException {
        // A missing file surfaces as IOException from readFileIfExists.
        String content = readFileIfExists(java.nio.file.Paths.get(filePath));
        return new org.json.JSONObject(content);
    }

    /**
     * Despite the name, a missing file throws IOException rather than returning a default.
     */
    public static String readFileIfExists(Path filePath) throws IOException {
        if (!Files.exists(filePath)) {
            throw new IOException("File does not exist: " + filePath);
        }
        byte[] bytes = Files.readAllBytes(filePath);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Can return null: raldanor.conf, env and proxy.config.yaml have no PLUGIN location, and
     * callers must handle that. For other files, PLUGIN with baseDir "/ef", plugin "p" and
     * "x.conf" gives /ef/plugins/p/conf/x.conf, and GLOBAL gives /ef/plugins/p/x.conf.
     */
    public static Path buildConfigPath(ConfigType type, final String baseDir, final String plugin, final String filename) {
        // Special handling for global-only configuration files
        if ("raldanor.conf".equals(filename)) {
            // Only build global path, skip plugin path
            if (type == ConfigType.GLOBAL) {
                return Paths.get(baseDir, filename);
            }
            return null; // Plugin type not supported for this file
        } else if ("env".equals(filename) || "proxy.config.yaml".equals(filename)) {
            // Global mapped to plugin folder
            if (type == ConfigType.GLOBAL) {
                return Paths.get(baseDir, plugin, filename);
            }
            return null;
        } else if ("server.conf".equals(filename) || "agent.conf".equals(filename)) {
            // Special handling for server.conf and agent.conf
            // Plugin: conf/
            // Global: raldanor/
            if (type == ConfigType.PLUGIN) {
                return Paths.get(baseDir, "conf", filename);
            } else {
                return Paths.get(baseDir, "raldanor", filename);
            }
        } else {
            // Default behavior for plugin-specific and other global configs
            if (type == ConfigType.PLUGIN) {
                return Paths.get(baseDir, "plugins", plugin, "conf", filename);
            }
            return Paths.get(baseDir, "plugins", plugin, filename);
        }
    }

    // ======================= Parsing Helper Functions ================================

    /**
     * Normalize newlines for consistent parsing across platforms.
     * Converts \r\n and \r line endings to \n.
     */
    public static String normalizeNewlines(String str) {
        // "\r\n" must be replaced before "\r", otherwise each CRLF would become two newlines. Null
        // input throws.
        return str.replace("\r\n", "\n").replace("\r", "\n");
    }

    /**
     * Normalizes a parameter value for consistent comparison and storage.
     * Trims leading and trailing whitespace.
     */
    public static String normalizeValue(String value) {
        if (value == null) return "";

        // Normalize newlines first
        String str = normalizeNewlines(value);

        // Trim leading/trailing whitespace and newlines
        return str.trim();
    }

    /**
     * Helper method to unquote and unescape parameter values.
     */
    public static String unquoteAndUnescape(String value) {
        if (value == null) {
            return "";
        }

        // Also unescapes values without surrounding quotes.
        String str = value.trim();
        // The length check stops a lone quote character from being treated as a quoted pair. Both
        // ends must carry the same quote kind: "\"a \\\"b\\\"\"" gives a "b".
        if (str.length() >= 2) {
            // Remove surrounding quotes if present
            if ((str.startsWith("\"") && str.endsWith("\"")) ||
                    (str.startsWith("'") && str.endsWith("'"))) {
                str = str.substring(1, str.length() - 1);
            }
        }

        // Unescape common escape sequences
        return str.replace("\\\"", "\"")
                .replace("\\'", "'")
                .replace("\\\\", "\\");
    }

    /**
     * Parse config file content and return parsed ConfigParam objects
     */
    public static List<ConfigParam> parseConfig(String plugin, String configFile, ConfigType type, String content, boolean parseComments) {
        List<ConfigParam> configParams = new ArrayList<>();

        // Null or empty content yields an empty, modifiable list.
        if (content == null || content.isEmpty()) {
            return configParams;
        }

        List<String> currentComments = new ArrayList<>();
        String normalizedContent = ConfigManagerUtils.normalizeNewlines(content);
        // The limit -1 keeps trailing empty lines, so the line count matches the source.
        String[] lines = normalizedContent.split("\n", -1);

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmedLine = line.trim();

            if (trimmedLine.isEmpty()) {
                // A blank line drops pending comments, so only a comment block directly above a
                // parameter is attached to it.
                currentComments.clear();
                continue;
            }

            // Try matching a parameter starting at this line (may span multiple lines)
            String remainingContent = String.join("\n", Arrays.copyOfRange(lines, i, lines.length));
            ConfigParam param = matchParam(plugin, configFile, remainingContent, type);
            if (param != null) {
                // Copied because currentComments is cleared and reused.
                param.setComments(new ArrayList<>(currentComments));
                configParams.add(param);
                currentComments.clear();
                // Skip lines consumed by multi-line value
                int linesInMatch = param.getRawText().split("\n", -1).length - 1;
                i += linesInMatch;
                continue;
            }

            // Collect comment lines preceding the next parameter, only if requested
            if (parseComments) {
                // Lines that are neither blank, parameters nor comments leave pending comments in
                // place.
                Matcher commentMatcher = COMMENT_PATTERN.matcher(line);
                if (commentMatcher.matches()) {
                    currentComments.add(commentMatcher.group(1).trim());
                }
            }
        }

        return configParams;
    }

    public static ConfigParam matchParam(String plugin, String configFile, String content, ConfigType type) {
        if (StringUtils.isBlank(content)) {
            return null;
        }

        // Check if this is a multi-line parameter (quoted values)
        Matcher multiLineParamMatcher = MULTI_LINE_PARAM_PATTERN.matcher(content);
        // '^' without MULTILINE anchors at the start of content, so only a parameter starting on
        // the current line qualifies. The quoted form is tried first so its value is taken whole.
        // Text after the closing quote is not part of the raw text.
        if (multiLineParamMatcher.find() && multiLineParamMatcher.start() == 0) {
            // Extract the complete match as raw text
            return createConfigParam(plugin, configFile, multiLineParamMatcher,
                    content.substring(0, multiLineParamMatcher.end()),
                    MULTI_LINE_PARAM_PATTERN_VALUE_GROUP, type);
        }

        // Extract first line for pattern matching
        int newlineIndex = content.indexOf('\n');
        String firstLine = newlineIndex != -1 ? content.substring(0, newlineIndex) : content;

        // Check for single-line config parameter
        Matcher paramMatcher = PARAM_PATTERN.matcher(firstLine);
        // Used only when the quoted form fails, and it sees only the first line.
        if (paramMatcher.matches()) {
            return createConfigParam(plugin, configFile, paramMatcher, firstLine, PARAM_PATTERN_VALUE_GROUP, type);
        }

        return null;
    }

    private static ConfigParam createConfigParam(String plugin, String configFile, Matcher matcher, String rawText, int valueGroup, ConfigType type) {
        String isCommentedStr = matcher.group(1);
        String paramName = matcher.group(2).trim();
        boolean isCommented = isCommentedStr != null && !isCommentedStr.isEmpty();
        // A commented parameter always gets an empty value, whatever text follows '='. Only the
        // slot for the given type is set.
        String value = isCommented ? "" : unquoteAndUnescape(matcher.group(valueGroup));

        ConfigParam param = new ConfigParam(plugin, configFile, paramName, new ArrayList<>(), isCommented);
        param.setValue(type, value);
        param.setRawText(rawText);

        return param;
    }

    // ======================= Paths Helper Functions ================================

    /**
     * Get the config-manager data root directory.
     * @return {efDataRoot}/plugins/config-manager
     */
    public static String getConfigManagerDataRoot(String efDataRoot) {
        // Uses the platform separator, so "/data" becomes "/data/plugins/config-manager" on POSIX.
        return efDataRoot + File.separator + "plugins" + File.separator + PLUGIN_NAME;
    }

    public static Path getHistoryDir(String efDataRoot) {
        return Paths.get(getConfigManagerDataRoot(efDataRoot), "save-history");
    }

    /**
     * Returns 0 when the PID file is absent. Otherwise it returns the file's last-modified time in
     * epoch milliseconds.
     */
    public static long getComponentStartTime(String efLogDir, String pidFilePath, Log log) throws EFErrorException {
        Path path = Paths.get(efLogDir + File.separator + pidFilePath);
        if (!Files.exists(path)) {
            return 0;
        }

        FileTime startTime;
        try {
            startTime = Files.getLastModifiedTime(path);
        } catch (IOException e) {
            String message = "Error retrieving last modification information from the component PID file: " + path.toAbsolutePath();
            log.error(message, e);
            throw new EFErrorException(CONFIG_MANAGER_ERROR, message);
        }

        return startTime.toMillis();
    }

}
