/*
 * Reads one parameter's schema entry from a JSON object into final fields, filling any absent
 * optional key with a default. Its uid has the same plugin:configFile:name form as ConfigParam, so
 * schema entries and parsed parameters can be matched on it.
 */
package com.ef.configmanager;

import org.json.JSONObject;

public class SchemaParam {
    // Default field values
    public static final String DEFAULT_PARAM_TYPE       = "STRING";
    public static final String DEFAULT_RESTART_REQUIRED = "";
    public static final int DEFAULT_PARAM_ORDER = 0;
    public static final String DEFAULT_PARAM_VISIBLE_MODE = "visible";

    private String configFile;
    private final String name;  // final since never changes
    private String uid;
    private final String plugin;
    private final String group;
    private final String title;
    private final String type;
    private final String description;
    private final String restartRequired;
    private final String visibleMode;
    private final int order;
    private final String defaultValue;
    private final JSONObject validation;

    public SchemaParam(JSONObject jsonParam) {
        // name, configFile and plugin are required: getString throws JSONException when one is
        // missing. They are trimmed before the uid is built from them.
        this.name = jsonParam.getString("name").trim();
        this.configFile = jsonParam.getString("configFile").trim();
        this.plugin = jsonParam.getString("plugin").trim();
        // Use uid from schema if provided, otherwise build it
        String explicitUid = jsonParam.optString("uid", "").trim();
        // A uid that is blank after trimming counts as absent. Plugin "p", configFile "x.conf" and
        // name "N" give "p:x.conf:N".
        this.uid = !explicitUid.isEmpty() ? explicitUid : ConfigManagerUtils.buildParamUid(this.plugin, this.configFile, this.name);
        // The fallbacks for group and title use the already trimmed plugin and name.
        this.group = jsonParam.optString("group", plugin).trim(); // Default to plugin if not specified
        this.title = jsonParam.optString("title", name).trim();   // Default to name if not specified
        this.type = jsonParam.optString("type", DEFAULT_PARAM_TYPE).trim();
        this.description = jsonParam.optString("description", "").trim();
        this.restartRequired = jsonParam.optString("restartRequired", DEFAULT_RESTART_REQUIRED).trim();
        // validation is never null here: a missing or non-object value gives an empty JSONObject.
        this.validation = jsonParam.optJSONObject("validation", new JSONObject());
        this.visibleMode = jsonParam.optString("visibleMode", DEFAULT_PARAM_VISIBLE_MODE).trim();
        this.order = jsonParam.optInt("order", DEFAULT_PARAM_ORDER);
        // Unlike the other strings, defaultValue is not trimmed, so leading and trailing spaces
        // are kept.
        this.defaultValue = jsonParam.optString("defaultValue", "");
    }

    public String getConfigFile() { return configFile; }
    public String getName() { return name; }
    public String getUid() { return uid; }
    public String getPlugin() { return plugin; }
    public String getGroup() { return group; }
    public String getTitle() { return title; }
    public String getType() { return type; }
    public String getDescription() { return description; }
    public String getRestartRequired() { return restartRequired; }
    public String getVisibleMode() { return visibleMode; }
    public int getOrder() { return order; }
    public String getDefaultValue() { return defaultValue; }
    public JSONObject getValidation() { return validation; }
}
