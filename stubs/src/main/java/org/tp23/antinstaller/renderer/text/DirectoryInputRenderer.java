/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.renderer.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.InputField;
import org.tp23.antinstaller.input.OutputField;

/**
 * Console form of a directory field: asks for the value, an empty answer keeps the default.
 */
public class DirectoryInputRenderer {

    private InstallerContext ctx;

    public InstallerContext getInstallerContext() {
        return ctx;
    }

    public void setInstallerContext(final InstallerContext ctx) {
        this.ctx = ctx;
    }

    public void renderOutput(final OutputField field, final BufferedReader reader, final PrintStream out) throws IOException {
        final InputField input = (InputField) field;
        out.print(input.getDisplayText() + " [" + input.getDefaultValue() + "] ");
        out.flush();
        final String line = reader.readLine();
        input.setInputResult((line == null || line.trim().isEmpty()) ? input.getDefaultValue() : line.trim());
    }

    /**
     * Tells the user the value was refused and asks again.
     */
    public void renderError(final OutputField field, final BufferedReader reader, final PrintStream out) throws IOException {
        ctx.getMessageRenderer().printError("Invalid value: " + ((InputField) field).getInputResult());
        renderOutput(field, reader, out);
    }
}
