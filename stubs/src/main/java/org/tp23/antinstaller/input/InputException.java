/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.input;

/**
 * A field that cannot be set up as configured.
 */
public class InputException extends RuntimeException {

    public InputException(final String message) {
        super(message);
    }
}
