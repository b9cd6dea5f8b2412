/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.input;

/**
 * A group of fields shown together.
 */
public class ConditionalField extends OutputField {

    private final OutputField[] fields;

    public ConditionalField(final OutputField... fields) {
        this.fields = fields;
    }

    public OutputField[] getFields() {
        return fields;
    }
}
