/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller;

/**
 * An error of the installation. renderError() tells whether the message is to be shown to the
 * user.
 */
public class InstallException extends Exception {

    private final boolean renderError;

    public InstallException(final String message) {
        this(message, true);
    }

    public InstallException(final String message, final Throwable cause) {
        super(message, cause);
        this.renderError = true;
    }

    public InstallException(final String message, final boolean renderError) {
        super(message);
        this.renderError = renderError;
    }

    public boolean renderError() {
        return renderError;
    }
}
