/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller;

import org.tp23.antinstaller.renderer.MessageRenderer;

/**
 * What an installer run shares with its parts: the installer, the message renderer, the log and
 * the debug and verbose switches.
 */
public class InstallerContext {

    private final MessageRenderer messageRenderer;

    private final String logFilename;

    private final Logger logger;

    private Installer installer;

    private boolean debug;

    private boolean verbose;

    public InstallerContext(final MessageRenderer messageRenderer, final String logFilename) {
        this.messageRenderer = messageRenderer;
        this.logFilename = logFilename;
        this.logger = new Logger(logFilename);
    }

    public MessageRenderer getMessageRenderer() {
        return messageRenderer;
    }

    public Logger getLogger() {
        return logger;
    }

    public void log(final String message) {
        logger.log(message);
    }

    public String getLogFilename() {
        return logFilename;
    }

    public Installer getInstaller() {
        return installer;
    }

    public void setInstaller(final Installer installer) {
        this.installer = installer;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(final boolean verbose) {
        this.verbose = verbose;
    }
}
