/*
 * Adds pluggable validation to a directory input. Setting the validation class name creates a
 * Validator by reflection, and validate passes the entered text to it. The outcome is kept in a
 * field that the renderers read back through getThrowable to build an error message.
 * validateObject checks that the configuration attributes, including the class name, were
 * supplied. setValidationClass must run before validate or getValidator.
 */
package com.raldanor.install.antinstaller.input;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;
import org.tp23.antinstaller.input.DirectoryInput;
import org.tp23.antinstaller.input.InputException;
import org.tp23.antinstaller.input.Validator;

public class ExtValidatedDirectoryInput extends DirectoryInput {

    private String validationClass;
    private Validator validator;
    private Throwable throwable;

    public String getValidationClass() {
        return validationClass;
    }

    /**
     * The name is stored before the instantiation attempt, so it stays set even when that attempt
     * fails. A wrong class name is reported as an InputException here, when the attribute is set,
     * instead of at the first validation.
     */
    public void setValidationClass(final String validationClass) {
        this.validationClass = validationClass;
        try {
            validator = (Validator) Class.forName(validationClass).newInstance();
        } catch (Exception ex) {
            throw new InputException("Invalid Class in ExtValidatedDirectoryInput");
        }
    }

    public boolean validate(final InstallerContext ctx) throws ValidationException {
        final String result = getInputResult();

        try {
            validator.validate(result, ctx);
            throwable = null;
            return true;
        } catch (Throwable ex) {
            throwable = ex;
            return false;
        }
    }

    public Validator getValidator() {
        return validator;
    }

    public boolean validateObject() {
        // Attempt to check object's state
        if (getDisplayText() == null) {
            System.out.println("ExtValidatedDirectoryInput: displayText must be set");
            return false;
        }

        if (getProperty() == null) {
            System.out.println("ExtValidatedDirectoryInput: property must be set");
            return false;
        }

        if (getDefaultValue() == null) {
            System.out.println("ExtValidatedDirectoryInput: defaultValue must be set");
            return false;
        }

        if (getValidationClass() == null) {
            System.out.println("ExtValidatedDirectoryInput: validationClass must be set");
            return false;
        }

        return true;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
