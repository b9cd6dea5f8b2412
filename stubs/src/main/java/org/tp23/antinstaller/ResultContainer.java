/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller;

import java.util.HashMap;
import java.util.Map;

/**
 * The result properties of an installation.
 */
public class ResultContainer {

    private final Map<String, String> properties = new HashMap<String, String>();

    public Map<String, String> getAllProperties() {
        return properties;
    }

    public String getProperty(final String name) {
        return properties.get(name);
    }

    public void setProperty(final String name, final String value) {
        properties.put(name, value);
    }
}
