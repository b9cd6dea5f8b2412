package com.ef.configmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.configmanager.ConfigManagerUtils;
import com.ef.configmanager.ConfigParam;
import com.ef.configmanager.ConfigType;
import com.ef.configmanager.SchemaParam;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scriptlet for loading and parsing RaldaNor configuration from structured JSON schemas.
 * <p>
 * This scriptlet performs the following operations:
 * </p>
 * <ul>
 *   <li>Loads plugin/application schemas from the Config Manager plugin's schemas directory</li>
 *   <li>Merges per-application/plugin schema definitions</li>
 *   <li>Loads configuration values from RaldaNor configuration files</li>
 *   <li>Merges schema definitions with configuration values</li>
 *   <li>Returns the complete configuration as a JSON structure</li>
 * </ul>
 * <p>
 * Schema folder structure:
 * </p>
 * <pre>
 * plugins/config-manager/conf/
 * ├── &lt;folder&gt;/
 * │   ├── &lt;schema&gt;.json
 * │   └── ...
 * └── ...
 * </pre>
 *
 *
 * @see SchemaParam
 * @see ConfigParam
 * @see ConfigManagerUtils
 */
public class LoadConfig extends AbstractScriptlet {

    /**
     * Default schema version used when "version" is not defined in the schema JSON file.
     */
    public static final String DEFAULT_SCHEMA_VERSION = "1.0.0";

    /**
     * Cached configuration file parameters keyed by configuration path.
     * <p>
     * Each entry maps <code>Path -> (paramUid -> ConfigParam)</code> and stores the parsed
     * parameters of a configuration file. This cache is used when the same configuration
     * file is referenced by multiple schema files.
     */
    private final Map<Path, Map<String, ConfigParam>> configFileCache = new HashMap<>();

    /**
     * Constructor.
     *
     * @param scriptletEnvironment
     *            the scriptlet environment
     */
    public LoadConfig(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * Loads and returns the complete configuration as JSON.
     *
     * @return JSON string with the merged parameters
     */
    public final String run()
            throws EFErrorException {
        return toJson();
    }

    /**
     * Loads and returns the complete configuration as JSON.
     *
     * @return JSON string with a "parameters" array of merged parameters
     */
    public String toJson()
            throws EFErrorException {
        String efConfRoot = getProperty("EF_CONF_ROOT");
        String efRoot = getProperty("EF_ROOT");

        if (StringUtils.isBlank(efConfRoot) || StringUtils.isBlank(efRoot)) {
            getLog().error("EF_CONF_ROOT or EF_ROOT environment variables not defined");
            throw new EFErrorException("Config Manager Error", "EF_CONF_ROOT or EF_ROOT environment variables not defined");
        }

        // Load schemas from the Config Manager plugin's local schemas directory
        String schemaBaseDir = efRoot + "/plugins/config-manager/conf";
        Path schemaBasePath = Paths.get(schemaBaseDir);

        if (!Files.exists(schemaBasePath) || !Files.isDirectory(schemaBasePath)) {
            String message = "Schema base directory not found: " + schemaBaseDir;
            getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }

        List<JSONObject> mergedParams = new ArrayList<>();

        // Iterate through all subfolders (applications/plugins)
        // Schemas are processed in alphabetical order of their subfolder
        List<Path> folders = getSchemaFolders(schemaBasePath);

        // Output order is folder name order, then file name order within each folder, then
        // parameter order within each schema; Path sorting compares the names lexicographically.
        for (Path folder : folders) {
            List<Path> schemaFiles = getSchemaFiles(folder);
            for (Path schemaFile : schemaFiles) {
                // Any schema that fails to read or parse, or has a parameter without name or
                // configFile, aborts the whole load.
                mergedParams.addAll(processSchemaFile(schemaFile, efConfRoot, efRoot));
            }
        }

        // Individual schemas may be empty, but finding no parameters at all is treated as an
        // error.
        if (mergedParams.isEmpty()) {
            String message = "No parameters found in any schema file in " + schemaBaseDir;
            getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }

        getLog().debug("Loaded " + mergedParams.size() + " merged parameters");

        return new JSONObject()
                .put("parameters", new JSONArray(mergedParams))
                .toString(2);
    }

    /**
     * Gets and sorts the subfolders in the schema base path.
     *
     * @param schemaBasePath
     *            the base path of the schema folder
     * @return the sorted list of subfolders
     * @throws EFErrorException
     *             if an error occurs while reading the subfolders
     */
    List<Path> getSchemaFolders(Path schemaBasePath) throws EFErrorException {
        try (Stream<Path> subDirs = Files.list(schemaBasePath)) {
            // Only subfolders are scanned; files placed directly in the base folder are ignored.
            return subDirs.filter(Files::isDirectory)
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            String message = "Error reading schemas from " + schemaBasePath;
            getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }
    }

    /**
     * Gets and sorts the schema files in the given folder.
     *
     * @param folder
     *            the folder to read schema files from
     * @return the sorted list of schema files
     * @throws EFErrorException
     *             if an error occurs while reading the schema files
     */
    List<Path> getSchemaFiles(Path folder) throws EFErrorException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.toString().endsWith(".json"))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            String message = "Error reading schema files from " + folder;
            getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }
    }

    /**
     * Processes a single JSON schema file and returns the merged parameters.
     *
     * @param schemaFile
     *            the path to the schema file
     * @param efConfRoot
     *            the root directory for configuration files
     * @param efRoot
     *            the root directory for the RaldaNor instance
     * @return a list of <code>JSONObject</code> representing the merged parameters
     * @throws EFErrorException
     *             if an error occurs while processing the schema file
     */
    List<JSONObject> processSchemaFile(Path schemaFile, String efConfRoot, String efRoot) throws EFErrorException {
        List<JSONObject> jsonParams = new ArrayList<>();
        JSONObject schema;

        try {
            schema = ConfigManagerUtils.readJsonFile(schemaFile.toString());

        } catch (IOException e) {
            String message = "Error reading schema file: " + schemaFile;
            getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        } catch (JSONException e) {
            String message = "Error parsing JSON schema file: " + schemaFile;
            getLog().error(message);
            throw new EFErrorException("Config Manager Error", message);
        }

        // Log the schema version for monitoring/debugging purposes.
        // If "version" is missing from the JSON file, fallback to DEFAULT_SCHEMA_VERSION (1.0.0).
        String version = schema.optString("version", DEFAULT_SCHEMA_VERSION);
        getLog().debug("Loading schema file: " + schemaFile.getFileName() + " from " +
                schemaFile.getParent().getFileName() + " - version: " + version);

        // Read the schema-level defaults inherited by the parameters
        String defaultConfigFile = schema.optString("configFile", "").trim();
        String schemaPlugin = schema.optString("plugin", "").trim();
        // Read group value from schema
        String schemaGroup = schema.optString("group", schemaPlugin).trim();

        // If this is a parameter schema, process the parameters
        JSONArray paramsArray = schema.optJSONArray("parameters");
        // A schema without a parameters array, or with an empty one, contributes nothing and is
        // not an error.
        if (paramsArray != null && !paramsArray.isEmpty()) {

            List<SchemaParam> schemaParams = new ArrayList<>();
            Map<String, String> configFilesMap = new LinkedHashMap<>();

            for (int i = 0; i < paramsArray.length(); i++) {
                // Entries that are not JSON objects come back as null and are skipped; an entry
                // missing name or configFile after inheritance throws.
                SchemaParam schemaParam = parseJsonParam(paramsArray.optJSONObject(i), defaultConfigFile, schemaPlugin, schemaGroup);
                if (schemaParam != null) {
                    schemaParams.add(schemaParam);
                    // putIfAbsent: the first parameter naming a config file decides which plugin's
                    // files are read for it. Example: A (x.conf, p1) then B (x.conf, p2) loads
                    // x.conf only for p1.
                    configFilesMap.putIfAbsent(schemaParam.getConfigFile(), schemaParam.getPlugin());
                }
            }

            // Reached when every entry was a non-object.
            if (schemaParams.isEmpty()) {
                return jsonParams;
            }

            // Load config parameters once for all used config files
            Map<String, ConfigParam> configParamsMap = loadConfigParams(configFilesMap, efConfRoot, efRoot);

            // Merge schema and config parameters
            for (SchemaParam schemaParam : schemaParams) {
                ConfigParam configParam = configParamsMap.get(schemaParam.getUid());
                // A schema parameter is never dropped: when neither file defines it, a placeholder
                // with no comments is merged in instead.
                if (configParam == null) {
                    getLog().warn("Unable to find the parameter " + schemaParam.getName() + " in the " + schemaParam.getConfigFile() + " config file");
                    configParam = new ConfigParam(schemaParam.getPlugin(), schemaParam.getConfigFile(), schemaParam.getName(), Collections.emptyList(), false);
                }
                jsonParams.add(mergeSchemaAndConfig(schemaParam, configParam));
            }
        }

        return jsonParams;
    }

    /**
     * Merges a schema parameter with configuration parameter.
     *
     * @param schemaParam
     *            the schema parameter
     * @param configParam
     *            the configuration parameter
     * @return the <code>JSONObject</code> containing the merged parameter
     */
    @VisibleForTesting
    static JSONObject mergeSchemaAndConfig(SchemaParam schemaParam, ConfigParam configParam) {
        // org.json's put removes the key for a null value, so null attributes are absent from the
        // output rather than written as null.
        return new JSONObject()
                // Add schema attributes
                .put("uid", schemaParam.getUid())
                .put("name", schemaParam.getName())
                .put("configFile", schemaParam.getConfigFile())
                .put("type", schemaParam.getType())
                .put("plugin", schemaParam.getPlugin())
                .put("group", schemaParam.getGroup())
                .put("title", schemaParam.getTitle())
                .put("description", schemaParam.getDescription())
                .put("restartRequired", schemaParam.getRestartRequired())
                .put("visibleMode", schemaParam.getVisibleMode())
                .put("order", schemaParam.getOrder())
                .put("validation", schemaParam.getValidation())
                .put("defaultValue", schemaParam.getDefaultValue())

                // Add config data
                .put("globalConfValue", configParam.getValue(ConfigType.GLOBAL))
                .put("pluginConfValue", configParam.getValue(ConfigType.PLUGIN))
                .put("effectiveValue", configParam.getEffectiveValue())
                .put("globalPath", configParam.getFilePath(ConfigType.GLOBAL))
                .put("pluginPath", configParam.getFilePath(ConfigType.PLUGIN))
                .put("comments", String.join("\n", configParam.getComments()));
    }

    /**
     * Parses a single parameter from JSON schema.
     *
     * @param jsonParamInfo
     *            the JSON object containing param information
     * @param defaultConfigFile
     *            the config file to use if not specified in param
     * @param schemaPlugin
     *            the plugin to use if not specified in param
     * @param schemaGroup
     *            the group to use if not specified in param
     * @return {@link SchemaParam} object or null if the param info is null
     * @throws EFErrorException
     *             if the 'name' or 'configFile' attribute is missing
     */
    private static SchemaParam parseJsonParam(JSONObject jsonParamInfo, String defaultConfigFile, String schemaPlugin, String schemaGroup) throws EFErrorException {
        if (jsonParamInfo == null) {
            return null;
        }

        // Make a copy to avoid modifying the original object
        JSONObject normalizedJsonParamInfo = new JSONObject(jsonParamInfo.toMap());

        // Inherit default config file if not specified
        if (StringUtils.isBlank(normalizedJsonParamInfo.optString("configFile", ""))) {
            // A blank value, not only a missing one, is replaced by the schema default.
            normalizedJsonParamInfo.put("configFile", StringUtils.defaultString(defaultConfigFile).trim());
        }

        // Inherit default plugin if not specified
        if (StringUtils.isBlank(normalizedJsonParamInfo.optString("plugin", ""))) {
            normalizedJsonParamInfo.put("plugin", StringUtils.defaultString(schemaPlugin).trim());
        }

        // Inherit default group if not specified
        if (StringUtils.isBlank(normalizedJsonParamInfo.optString("group", ""))) {
            normalizedJsonParamInfo.put("group", StringUtils.defaultString(schemaGroup).trim());
        }

        SchemaParam schemaParam = new SchemaParam(normalizedJsonParamInfo);

        // Checked after inheritance, so a parameter may omit configFile when the schema declares
        // one.
        if (StringUtils.isBlank(schemaParam.getName()) || StringUtils.isBlank(schemaParam.getConfigFile())) {
            // The message shows the parameter as written in the schema, before defaults were
            // filled in.
            throw new EFErrorException("Config Manager Error", "Unable to find 'name' or 'configFile' required attributes for the param " + jsonParamInfo);
        }

        return schemaParam;
    }

    /**
     * Loads and merges parameters from configuration files.
     * <p>
     * For each configuration file:
     * </p>
     * <ol>
     *   <li>Parse the global configuration file (resolved from efConfRoot)</li>
     *   <li>Parse the plugin configuration file (resolved from efRoot)</li>
     *   <li>Merge them, storing the GLOBAL value and file on parameters present in both</li>
     * </ol>
     *
     * @param configFiles
     *            the map of configuration file names to plugin names
     *
     * @param efConfRoot
     *            the root directory for configuration files
     *
     * @param efRoot
     *            the root directory for the RaldaNor instance
     *
     * @return Map containing paramUid to <code>ConfigParam</code> with merged information
     */
    Map<String, ConfigParam> loadConfigParams(Map<String, String> configFiles, String efConfRoot, String efRoot) {

        // Map paramUid -> ConfigParam
        Map<String, ConfigParam> mergedParamsByUid = new LinkedHashMap<>();

        // Load and merge configurations for each file into mergedParamsByUid
        for (Map.Entry<String, String> configFileEntry : configFiles.entrySet()) {
            String configFile = configFileEntry.getKey();
            String plugin = configFileEntry.getValue();

            // Load global and plugin configs
            Path globalPath = ConfigManagerUtils.buildConfigPath(ConfigType.GLOBAL, efConfRoot, plugin, configFile);
            // GLOBAL files resolve under EF_CONF_ROOT and PLUGIN files under EF_ROOT, both through
            // the same plugin and file name.
            Map<String, ConfigParam> globalParams = getOrParseConfigFile(plugin, ConfigType.GLOBAL, globalPath);

            Path pluginPath = ConfigManagerUtils.buildConfigPath(ConfigType.PLUGIN, efRoot, plugin, configFile);
            Map<String, ConfigParam> pluginParams = getOrParseConfigFile(plugin, ConfigType.PLUGIN, pluginPath);

            // Merge configurations
            Map<String, ConfigParam> mergedConfigByFile = mergeConfigurations(globalParams, pluginParams);
            // Add them to the final map
            mergedParamsByUid.putAll(mergedConfigByFile);
        }

        return mergedParamsByUid;
    }

    private Map<String, ConfigParam> getOrParseConfigFile(String plugin, ConfigType type, Path path) {
        getLog().debug(String.format("Parsing config file: %s for plugin %s", path, plugin));

        // Skip if there's no config path
        if (path == null) {
            return new LinkedHashMap<>();
        }

        // Verify path exists
        if (!Files.exists(path)) {
            getLog().warn("No configuration file found for: " + path);
            return new LinkedHashMap<>();
        }

        // The cache lives as long as this instance and is keyed by the resolved Path; callers get
        // the cached map itself, not a copy.
        if (configFileCache.containsKey(path)) {
            getLog().debug("Found cached configuration for: " + path);
            return configFileCache.get(path);
        } else {
            // A file that cannot be read yields an empty map, which is cached like any other
            // result and not retried by this instance.
            Map<String, ConfigParam> params = parseConfigFile(plugin, type, path.toFile());
            configFileCache.put(path, params);
            return params;
        }
    }

    /**
     * Parses a single configuration file and returns a map of parameters.
     * <p>
     * This method reads the whole configuration file and lets
     * ConfigManagerUtils.parseConfig() extract both active and commented parameters.
     * A parameter's value can span multiple lines.
     * </p>
     * <p>
     * Each parsed parameter is tagged with the configuration file for the given
     * configuration type (GLOBAL or PLUGIN) to allow proper merging of configurations.
     * </p>
     *
     * @param plugin
     *            the plugin name
     * @param type
     *            the configuration type (GLOBAL or PLUGIN)
     * @param fileContent
     *            the configuration file
     *
     * @return a map of parameter UID to <code>ConfigParam</code> objects
     */
    Map<String, ConfigParam> parseConfigFile(String plugin, ConfigType type, File fileContent) {
        getLog().debug(String.format("Parsing %s configuration file: %s", type, fileContent.getAbsolutePath()));

        String content;
        // FileReader decodes with the platform default charset. lines() accepts newline, carriage
        // return or both, so the content reaches parseConfig with plain newlines and without a
        // trailing one.
        try (BufferedReader reader = new BufferedReader(new FileReader(fileContent))) {
            content = reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            getLog().error("Cannot read file: " + fileContent.getAbsolutePath(), e);
            return new LinkedHashMap<>();
        }

        // Use LinkedHashMap to preserve order AND deduplicate (later entries override earlier ones)
        Map<String, ConfigParam> params = new LinkedHashMap<>();

        List<ConfigParam> parsedParams = ConfigManagerUtils.parseConfig(plugin, fileContent.getName(), type, content, true);
        for (ConfigParam parsedParam : parsedParams) {
            // Records which file the value came from, so the merge can carry the GLOBAL and PLUGIN
            // file paths separately.
            parsedParam.setFile(type, fileContent);
            boolean isCommented = parsedParam.isCommented();
            String value = parsedParam.getValue(type);
            getLog().debug((isCommented ? "Commented param " : "Active param ")
                    + parsedParam.getName() + (isCommented ? " -> Empty value" : " lines: " + (value.contains("\n") ? value.split("\n").length : 1)));
            // An active entry is never replaced by a commented one, but a later active entry
            // replaces an earlier one of either kind. Example: #A=1, A=2, #A=3, A=4 keeps A=4;
            // without the last line it keeps A=2.
            if (params.containsKey(parsedParam.getUid()) && parsedParam.isCommented()) {
                // Don't override already parsed parameters with commented ones
                continue;
            }
            params.put(parsedParam.getUid(), parsedParam);
        }

        getLog().debug("Parsed " + params.size() + " parameters from " + fileContent.getName());

        return params;
    }

    /**
     * Merges global and plugin configuration parameters.
     * <p>
     * The merge strategy is:
     * </p>
     * <ul>
     *   <li>Start with plugin parameters</li>
     *   <li>For each global parameter:
     *     <ul>
     *       <li>If parameter exists only in GLOBAL config, add it</li>
     *       <li>If parameter exists in both:
     *         <ul>
     *           <li>Keep the PLUGIN parameter as the base</li>
     *           <li>Set the GLOBAL value and file on the PLUGIN parameter</li>
     *           <li>Replace its comments with the GLOBAL ones, if any</li>
     *         </ul>
     *       </li>
     *     </ul>
     *   </li>
     * </ul>
     *
     * @param globalParams
     *            the map of parameters from the global configuration file
     * @param pluginParams
     *            the map of parameters from the plugin configuration file
     * @return merged map of parameter UID to <code>ConfigParam</code>
     */
    private Map<String, ConfigParam> mergeConfigurations(Map<String, ConfigParam> globalParams, Map<String, ConfigParam> pluginParams) {
        // Shallow copy: the ConfigParam objects are the ones held in configFileCache, so the
        // setters below also change the cached plugin entries, and later merges against the same
        // plugin file find the GLOBAL value already set.
        Map<String, ConfigParam> merged = new LinkedHashMap<>(pluginParams);

        for (Map.Entry<String, ConfigParam> entry : globalParams.entrySet()) {
            String paramUid = entry.getKey();
            ConfigParam globalParam = entry.getValue();

            if (merged.containsKey(paramUid)) {
                // Parameter exists in both configs: GLOBAL value and PLUGIN value
                // Keep PLUGIN as base (primary value) and add GLOBAL value
                ConfigParam existingParam = merged.get(paramUid);
                existingParam.setValue(ConfigType.GLOBAL, globalParam.getValue(ConfigType.GLOBAL));
                existingParam.setFile(ConfigType.GLOBAL, globalParam.getFile(ConfigType.GLOBAL));
                // Preserve comments from GLOBAL configuration
                if (!globalParam.getComments().isEmpty()) {
                    existingParam.setComments(globalParam.getComments());
                }
            } else {
                // Parameter exists only in GLOBAL config
                merged.put(paramUid, globalParam);
            }
        }

        // Resulting order: plugin parameters in plugin file order, then GLOBAL-only parameters in
        // global file order.
        return merged;
    }

    /**
     * Gets the log instance for this scriptlet.
     *
     * @return the log instance
     */
    protected Log getLog() {
        return raldanor().getLog(ConfigManagerUtils.getPluginName());
    }
}
