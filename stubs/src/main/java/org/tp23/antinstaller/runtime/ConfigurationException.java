/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.runtime;

import org.tp23.antinstaller.InstallException;

/**
 * An installer configuration that cannot be loaded.
 */
public class ConfigurationException extends InstallException {

    public ConfigurationException(final String message) {
        super(message);
    }

    public ConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
