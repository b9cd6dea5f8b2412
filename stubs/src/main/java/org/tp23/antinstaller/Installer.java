/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller;

import org.tp23.antinstaller.page.Page;

/**
 * The loaded installer: its pages, its result properties and its debug and verbose flags.
 */
public class Installer {

    private final Page[] pages;

    private final ResultContainer resultContainer = new ResultContainer();

    private boolean debug;

    private boolean verbose;

    public Installer(final Page[] pages) {
        this.pages = pages;
    }

    public Page[] getPages() {
        return pages;
    }

    public ResultContainer getResultContainer() {
        return resultContainer;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(final String debug) {
        this.debug = Boolean.parseBoolean(debug);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(final String verbose) {
        this.verbose = Boolean.parseBoolean(verbose);
    }
}
