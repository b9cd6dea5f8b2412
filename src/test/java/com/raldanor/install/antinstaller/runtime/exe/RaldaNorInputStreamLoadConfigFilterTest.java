/*
 * Runs the configuration load filter once on a fresh installer context and checks the installer it
 * builds. The first page's fields must come out as the extended file and directory inputs carrying
 * their validators, while a third field stays a plain directory input. The log path given to the
 * context must reach the result properties and the text summary. Debug is turned on before exec,
 * so the built installer is expected to carry debug but not verbose.
 */
package com.raldanor.install.antinstaller.runtime.exe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.install.antinstaller.input.ExtValidatedDirectoryInput;
import com.raldanor.install.antinstaller.input.ExtValidatedFileInput;
import com.raldanor.install.antinstaller.summary.EF2015SummaryGeneratorText;
import com.raldanor.install.antinstaller.validator.LicenseValidator;
import com.raldanor.install.antinstaller.validator.NoPromptDirectoryValidator;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.DirectoryInput;
import org.tp23.antinstaller.input.OutputField;

/**
 * The load filter reads the installer configuration (test resource antinstall-config.xml).
 */
class RaldaNorInputStreamLoadConfigFilterTest {

    @Test
    void mapsTheExtendedInputsAndSetsTheLogShownInTheSummary(@TempDir Path dir) throws Exception {
        // The log path lies in the per-test temporary directory, and the same string is compared
        // by equality with the efinstall.log property below.
        String log = dir.resolve("efinstall.log").toString();
        InstallerContext ctx = new InstallerContext(null, log);
        ctx.setDebug(true);

        new RaldaNorInputStreamLoadConfigFilter().exec(ctx);

        Installer installer = ctx.getInstaller();
        OutputField[] fields = installer.getPages()[0].getOutputField();
        ExtValidatedFileInput license = assertInstanceOf(ExtValidatedFileInput.class, fields[0]);
        assertInstanceOf(LicenseValidator.class, license.getValidator());
        assertEquals("web", license.getComponent());
        ExtValidatedDirectoryInput root = assertInstanceOf(ExtValidatedDirectoryInput.class, fields[1]);
        assertInstanceOf(NoPromptDirectoryValidator.class, root.getValidator());
        assertTrue(root.validateObject());
        // Exact class equality, not instanceof, so an extended subclass in the third slot would
        // fail the test.
        assertEquals(DirectoryInput.class, fields[2].getClass());

        assertEquals(log, installer.getResultContainer().getProperty("efinstall.log"));
        assertTrue(installer.isDebug());
        assertFalse(installer.isVerbose());
        // The expected line uses the text summary format, " | " then label, colon and value, ended
        // by a newline, the same form SummaryGeneratorsTest checks for every generator.
        assertTrue(new EF2015SummaryGeneratorText().generate(ctx).contains(" | Installation log: " + log + "\n"));
    }
}
