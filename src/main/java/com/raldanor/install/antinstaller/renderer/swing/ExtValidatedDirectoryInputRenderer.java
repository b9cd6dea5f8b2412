/*
 * Shows validation failures of an ExtValidatedDirectoryInput in the graphical installer.
 * renderError fetches the failure stored on the input during validation and asks the input's
 * validator for an English message. It prints that message through the context's message renderer
 * and returns focus to the text field.
 */
package com.raldanor.install.antinstaller.renderer.swing;

import com.raldanor.install.antinstaller.input.ExtValidatedDirectoryInput;

import java.util.Locale;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.input.Validator;
import org.tp23.antinstaller.renderer.MessageRenderer;
import org.tp23.antinstaller.renderer.swing.DirectoryInputRenderer;

public class ExtValidatedDirectoryInputRenderer extends DirectoryInputRenderer {

    public void renderError() {
        final MessageRenderer mr = ctx.getMessageRenderer();

        final ExtValidatedDirectoryInput extVal = (ExtValidatedDirectoryInput) inputField;

        final Validator validator = extVal.getValidator();

        final Throwable t = extVal.getThrowable();
        // An InstallException whose renderError() is false is suppressed entirely: no message is
        // shown and focus does not move.
        if (t instanceof InstallException) {
            final InstallException ie = (InstallException) t;
            if (ie.renderError()) {
                displayError(mr, validator, t);
            }
        } else {
            displayError(mr, validator, t);
        }
    }

    private void displayError(final MessageRenderer mr, final Validator validator, final Throwable t) {
        final String message = validator.getErrorMessage(t, Locale.ENGLISH);
        mr.printError(message);

        jTextField.requestFocus();
    }
}
