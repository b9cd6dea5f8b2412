/*
 * Shows validation failures of an ExtValidatedDirectoryInput on the console and then prompts for
 * the field again. renderError reads the failure that validate stored on the input. When that
 * failure should be shown, it prints the validator's English message through the context's message
 * renderer. Every branch ends by printing a blank line and rendering the field anew with the same
 * reader and stream.
 */
package com.raldanor.install.antinstaller.renderer.text;

import com.raldanor.install.antinstaller.input.ExtValidatedDirectoryInput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.input.OutputField;
import org.tp23.antinstaller.input.Validator;
import org.tp23.antinstaller.renderer.text.DirectoryInputRenderer;

public class ExtValidatedDirectoryInputRenderer extends DirectoryInputRenderer {

    public void renderError(final OutputField field, final BufferedReader reader, final PrintStream out)
            throws IOException {

        final ExtValidatedDirectoryInput extVal = (ExtValidatedDirectoryInput) field;

        final Validator validator = extVal.getValidator();

        final Throwable t = extVal.getThrowable();

        if (t instanceof InstallException) {
            final InstallException ie = (InstallException) t;
            if (ie.renderError()) {
                displayError(field, reader, out, validator, t);
            } else {
                newlineThenRender(field, reader, out);
            }
        } else {
            displayError(field, reader, out, validator, t);
        }
    }

    private void newlineThenRender(final OutputField field, final BufferedReader reader, final PrintStream out)
            throws IOException {
        out.println();
        // This reuses the inherited prompt, so the new answer is read through the same reader.
        renderOutput(field, reader, out);
    }

    private void displayError(final OutputField field, final BufferedReader reader, final PrintStream out,
            final Validator validator, final Throwable t) throws IOException {
        final String message = validator.getErrorMessage(t, Locale.ENGLISH);
        this.getInstallerContext().getMessageRenderer().printError(message);
        newlineThenRender(field, reader, out);
    }
}
