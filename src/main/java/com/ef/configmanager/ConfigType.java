/*
 * Two stateless constants that tell which copy of a configuration file is meant.
 */
package com.ef.configmanager;

/**
 * Where a configuration file lives: the GLOBAL copy under EF_CONF_ROOT, which overrides the
 * PLUGIN copy shipped under EF_ROOT (see ConfigManagerUtils.buildConfigPath).
 */
public enum ConfigType {
    GLOBAL,
    PLUGIN
}
