/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.input;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * A field that asks for the value of a property. The configuration loader sets its attributes
 * through the setters.
 */
public abstract class InputField extends OutputField {

    private String property;

    private String displayText;

    private String defaultValue;

    private String inputResult;

    public String getProperty() {
        return property;
    }

    public void setProperty(final String property) {
        this.property = property;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(final String displayText) {
        this.displayText = displayText;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getInputResult() {
        return inputResult;
    }

    public void setInputResult(final String inputResult) {
        this.inputResult = inputResult;
    }

    /**
     * A value must have been given.
     */
    public boolean validate(final InstallerContext ctx) throws ValidationException {
        return inputResult != null && !inputResult.isEmpty();
    }

    /**
     * The configuration must name the property and the text shown.
     */
    public boolean validateObject() {
        return property != null && displayText != null;
    }
}
