/*
 * Extends the installer's configuration loading in two ways. After the inherited loading step, it
 * copies the context's debug and verbose switches onto the installer and records the log file name
 * as the result property efinstall.log. When fields are built, it maps the ext-validated-file and
 * ext-validated-dir types to the extended input classes; every other type goes to the inherited
 * lookup.
 */
package com.raldanor.install.antinstaller.runtime.exe;

import com.raldanor.install.antinstaller.input.ExtValidatedDirectoryInput;
import com.raldanor.install.antinstaller.input.ExtValidatedFileInput;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.OutputField;
import org.tp23.antinstaller.runtime.ConfigurationException;
import org.tp23.antinstaller.runtime.exe.InputStreamLoadConfigFilter;
import org.w3c.dom.Element;

public class RaldaNorInputStreamLoadConfigFilter extends InputStreamLoadConfigFilter {

    private static final String EXT_VALIDATED_FILE = "ext-validated-file";
    private static final String EXT_VALIDATED_DIR = "ext-validated-dir";

    public void exec(final InstallerContext ctx) throws InstallException {
        super.exec(ctx);

        // Only a true flag is copied; a false context flag leaves the installer's own setting
        // untouched.
        if (ctx.isDebug()) {
            installer.setDebug("true");
        }

        if (ctx.isVerbose()) {
            installer.setVerbose("true");
        }

        installer.getResultContainer().setProperty("efinstall.log", ctx.getLogFilename());

    }

    @Override
    protected OutputField getOutputFieldType(final String type, final Element field) throws ConfigurationException {

        OutputField outputField = null;

        // The match ignores case, so "Ext-Validated-File" also yields an ExtValidatedFileInput.
        if (type.equalsIgnoreCase(EXT_VALIDATED_FILE)) {
            outputField = new ExtValidatedFileInput();
        } else if (type.equalsIgnoreCase(EXT_VALIDATED_DIR)) {
            outputField = new ExtValidatedDirectoryInput();
        } else {
            // default type
            outputField = super.getOutputFieldType(type, field);
        }

        return outputField;
    }
}
