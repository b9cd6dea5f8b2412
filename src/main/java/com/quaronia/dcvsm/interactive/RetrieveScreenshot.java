/*
 * Asks the broker for a screenshot of the delegate session named in the spooler metadata. It
 * decodes the Base64 data and writes the bytes under the spooler's directory. It then answers a
 * success element naming the format the broker reported. Failures to create the directory or write
 * the file become an EFErrorException.
 */
package com.quaronia.dcvsm.interactive;

import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.model.Screenshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

import org.w3c.dom.Element;

/**
 * Saves the screenshot of the DCV Session Manager Delegate session as interactive-data/screenshot.png
 * in the interactive session whose metadata the service exports, where the interactive plug-in
 * looks for it.
 */
public class RetrieveScreenshot extends AbstractSMScriptlet {

    private static final String RESULT_TITLE = "dcvsm.plugin.retrieve.screenshot";

    /**
     * Built with File.separator so the relative path suits the host system; it is resolved against
     * the spooler path.
     */
    private static final String SCREENSHOT_FILE = "interactive-data" + File.separator + "screenshot.png";

    public RetrieveScreenshot(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public Element run() throws EFErrorException {
        final SpoolerDetails sessionSpooler = getSessionSpooler();
        final String delegateSessionId = sessionSpooler.getMetadata(Utils.INTERACTIVE_SESSION_DELEGATESESSIONID_METADATA);
        final Screenshot screenshot = Utils.handleOperationResult(getSessionClient(sessionSpooler, RESULT_TITLE)
                .getSessionScreenshot(delegateSessionId), "Retrieve screenshot");
        final File file = new File(sessionSpooler.getPath(), SCREENSHOT_FILE);
        try {
            // Creates interactive-data when it is absent; createDirectories does nothing if the
            // directory already exists.
            Files.createDirectories(file.getParentFile().toPath());
            // The decoded bytes are written whatever format() reports, and an existing file is
            // truncated and replaced. Malformed Base64 raises IllegalArgumentException, which this
            // catch does not handle.
            Files.write(file.toPath(), Base64.getDecoder().decode(screenshot.base64()));
        } catch (IOException e) {
            throw new EFErrorException(RESULT_TITLE, String.format("Unable to write %s: %s", file, e.getMessage()));
        }
        // The format appears only in the message; it does not affect the file name.
        return new EFSuccess(RESULT_TITLE, String.format("Interactive session %s: %s screenshot of DCV SM Session (%s) saved",
                sessionSpooler.getUri(), screenshot.format(), delegateSessionId)).toElement();
    }
}
