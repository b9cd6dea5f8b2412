package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves EF settings for scriptlets. Names declared in Setting go through getSetting(Setting),
 * and any other name is read as a plain property.
 */
public class Configuration {
    public enum Setting {
        EF_DB_URL("ef.db.url"),
        EF_DB_DRIVER("ef.db.driver"),
        EF_DB_ADMIN_NAME("ef.db.admin.name"),
        EF_DB_ADMIN_PASSWORD("ef.db.admin.password"),
        EF_DB_USER_NAME("ef.db.user.name"),
        EF_DB_USER_PASSWORD("ef.db.user.password");

        /**
         * Filled in the static block below rather than in the constructor, because an enum
         * constructor cannot touch non-constant static fields. It is keyed by parameter name, so
         * "ef.db.url" maps to EF_DB_URL.
         */
        static Map<String, Setting> nameSettingMap = new HashMap<String, Setting>();
        private final String paramName;

        Setting(String paramName) {
            this.paramName = paramName;
        }

        String getParamName() {
            return paramName;
        }

        /**
         * Returns null for any name not declared in Setting.
         */
        static Setting get(String settingName) {
            return nameSettingMap.get(settingName);
        }

        static {
            for (Setting setting : values()) {
                nameSettingMap.put(setting.getParamName(), setting);
            }
        }
    }

    /**
     * Only these settings need the privileged-read check. Every other Setting is readable by any
     * caller.
     */
    private static final Setting [] _PRIVILEGED_SETTINGS = new Setting [] {
        Setting.EF_DB_ADMIN_NAME,
        Setting.EF_DB_ADMIN_PASSWORD,
    };

    private static final Set<Setting> PRIVILEGED_SETTINGS =
        Collections.unmodifiableSet(new HashSet<Setting>(Arrays.asList(_PRIVILEGED_SETTINGS)));

    Configuration() {
    }

    /**
     * Returns the value of the requested EF setting.
     * 
     * <p>The client (scriplet) may only specify the name of the EF setting to
     * be read, regardless of its actual implementation (Java sytem property or
     * EF configuration option).</p>
     * 
     * @param setting   The EF setting name.
     * 
     * @return The corresponding setting value or {@code null} if that setting
     * does not exist.
     * 
     * @throws UnauthorizedOperationException If and only if the caller is not
     * authorized to read that <i>privileged</i> configuration setting.
     * 
     * @throws MissingConfigurationException If some asked configuration property was not found 
     */
    public String getSetting(Setting setting) throws MissingConfigurationException, UnauthorizedOperationException {
        // The check runs before any value is looked up, so an unauthorized caller gets the
        // exception and no value is read.
        if (isPrivileged(setting)) {
            AuthorizationChecks.checkReadPrivilegedConfiguration(getCurrentUser());
        }
        
        String settingValue;
        
        // The driver and DB user credentials come from the server configuration. EF_DB_URL and the
        // admin credentials are read as properties under their parameter name.
        switch (setting) {
        case EF_DB_DRIVER:
            settingValue = com.raldanor.server.Configuration.getDbDriver();
            break;
        case EF_DB_USER_NAME:
            settingValue = com.raldanor.server.Configuration.getDbUserName();
            break;
        case EF_DB_USER_PASSWORD:
            settingValue = com.raldanor.server.Configuration.getDbUserPassword();
            break;
        default:
            settingValue = getSettingFromProperties(setting.getParamName());
            break;
        }
        
        return settingValue;
    }

    /**
     * Returns the value of the requested EF setting.
     * 
     * <p>The client (scriplet) may only specify the name of the EF setting to
     * be read, regardless of its actual implementation (Java sytem property or
     * EF configuration option).</p>
     * 
     * @param settingName The EF setting name.
     * 
     * @return The corresponding setting value or {@code null} if that setting
     * does not exist.
     * 
     * @throws UnauthorizedOperationException If and only if the caller is not
     * authorized to read that <i>privileged</i> configuration setting.
     * 
     * @throws MissingConfigurationException If some asked configuration property was not found 
     */
    public String getSetting(String settingName) throws MissingConfigurationException, UnauthorizedOperationException {
        Setting setting = Setting.get(settingName);
        String value;
        if (setting != null) {
            value = getSetting(setting);
        } else {
            // Names not declared in Setting are read straight from properties, and no privilege
            // check is made.
            value = getSettingFromProperties(settingName);
        }
        
        return value;
    }

    private String getSettingFromProperties(String settingName) {
        return Utils.getProperty(settingName);
    }

    /**
     * A null setting is reported as not privileged.
     */
    public boolean isPrivileged(Setting setting) {
        return PRIVILEGED_SETTINGS.contains(setting);
    }

    private static User getCurrentUser() {
        return ContextUtils.getContext().getUser();
    }
}
