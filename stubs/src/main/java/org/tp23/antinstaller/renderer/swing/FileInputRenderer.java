/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.renderer.swing;

import javax.swing.JTextField;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.InputField;

/**
 * Swing form of a file field: a text field holding the value.
 */
public class FileInputRenderer {

    protected InstallerContext ctx;

    protected InputField inputField;

    protected JTextField jTextField;

    public void initComponent(final InputField inputField, final InstallerContext ctx) {
        this.inputField = inputField;
        this.ctx = ctx;
        jTextField = new JTextField(inputField.getDefaultValue());
    }

    /**
     * Tells the user the value was refused and gives the text field the focus again.
     */
    public void renderError() {
        ctx.getMessageRenderer().printError("Invalid value for " + inputField.getDisplayText() + ": " + jTextField.getText());
        jTextField.requestFocus();
    }
}
