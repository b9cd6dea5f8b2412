/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.page;

import org.tp23.antinstaller.input.OutputField;

/**
 * An installer page and its fields.
 */
public class Page {

    private final OutputField[] outputField;

    public Page(final OutputField... outputField) {
        this.outputField = outputField;
    }

    public OutputField[] getOutputField() {
        return outputField;
    }
}
