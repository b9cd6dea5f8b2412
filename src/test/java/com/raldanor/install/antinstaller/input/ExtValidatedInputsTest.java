/*
 * Exercises the two installer inputs that name a validator class. The directory input is tested
 * with NoPromptDirectoryValidator and the text renderer, the file input with LicenseValidator and
 * the Swing renderer. Each test builds an InstallerContext whose MessageRenderer reads from empty
 * input and prints into the console buffer, so the messages that renderers show can be asserted.
 * The install log goes to the temporary directory.
 */
package com.raldanor.install.antinstaller.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.install.antinstaller.validator.LicenseValidator;
import com.raldanor.install.antinstaller.validator.NoPromptDirectoryValidator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.InputException;
import org.tp23.antinstaller.renderer.MessageRenderer;

/**
 * The two extended inputs validate through their validator class; their renderers show its
 * message.
 */
class ExtValidatedInputsTest {

    @TempDir
    Path dir;

    /**
     * Collects everything the context's MessageRenderer prints during one test.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    private InstallerContext context() {
        // The empty reader means any prompt through this renderer reads end of input at once.
        return new InstallerContext(new MessageRenderer(new BufferedReader(new StringReader("")), new PrintStream(console, true)),
                dir.resolve("install.log").toString());
    }

    @Test
    void directoryInputValidatesAndTheTextRendererAsksAgain() throws Exception {
        InstallerContext ctx = context();
        ExtValidatedDirectoryInput input = new ExtValidatedDirectoryInput();
        input.setValidationClass(NoPromptDirectoryValidator.class.getName());
        input.setDisplayText("Installation directory");
        // A relative path is refused by the directory validator.
        input.setInputResult("relative");
        assertFalse(input.validate(ctx));

        com.raldanor.install.antinstaller.renderer.text.ExtValidatedDirectoryInputRenderer renderer =
                new com.raldanor.install.antinstaller.renderer.text.ExtValidatedDirectoryInputRenderer();
        renderer.setInstallerContext(ctx);
        // The renderer prints the validator's message through the context and reads a new answer
        // from the reader given, here the temp directory plus a newline. Its own output stream is
        // discarded.
        renderer.renderError(input, new BufferedReader(new StringReader(dir + "\n")), new PrintStream(OutputStream.nullOutputStream()));
        assertTrue(console.toString().contains("ERROR: The directory relative is not an absolute path."));
        // The answer read replaces the input's result, which then validates with no throwable
        // left.
        assertEquals(dir.toString(), input.getInputResult());
        assertTrue(input.validate(ctx));
        assertNull(input.getThrowable());

        // An unknown validator class is rejected when it is set, not later at validate.
        assertThrows(InputException.class, () -> input.setValidationClass("no.such.Validator"));
    }

    @Test
    void fileInputPassesItsComponentAndTheSwingRendererShowsTheRefusal() throws Exception {
        InstallerContext ctx = context();
        ExtValidatedFileInput input = new ExtValidatedFileInput();
        input.setValidationClass(LicenseValidator.class.getName());
        // The component is passed to the validator along with the file path.
        input.setComponent("web");
        String missing = dir.resolve("missing.lic").toString();
        input.setInputResult(missing);
        assertFalse(input.validate(ctx));
        // The input keeps a message key, and the renderer shows the matching text checked below.
        assertEquals("license.doesnot.exist", input.getThrowable().getMessage());

        com.raldanor.install.antinstaller.renderer.swing.ExtValidatedFileInputRenderer renderer =
                new com.raldanor.install.antinstaller.renderer.swing.ExtValidatedFileInputRenderer();
        renderer.initComponent(input, ctx);
        // renderError uses the input and context given to initComponent and prints the refusal to
        // the console buffer.
        renderer.renderError();
        assertTrue(console.toString().contains("ERROR: The license file " + missing + " does not exist or cannot be read."));
    }
}
