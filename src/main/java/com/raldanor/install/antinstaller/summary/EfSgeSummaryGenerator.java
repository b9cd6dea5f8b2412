/*
 * Builds the installer summary for an SGE bundle. generate(ctx) gathers the input field results
 * into Properties through SummaryUtil, and the Properties overload writes the typical bundle
 * sections. On systems other than Windows it then adds an empty line and the SGE profile file
 * line. Subclasses choose HTML or text output by returning a new LineBuilder, so each call starts
 * from empty output.
 */
package com.raldanor.install.antinstaller.summary;

import com.raldanor.install.utils.InstallUtils;

import java.util.Properties;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.page.SummaryContentGenerator;

public abstract class EfSgeSummaryGenerator implements SummaryContentGenerator {

    @Override
    public String generate(final InstallerContext ctx) {
        final Properties props = SummaryUtil.getProperties(ctx);
        return generate(props);
    }

    String generate(final Properties props) {
        final LineBuilder lineBuilder = getLineBuilder();

        SummaryUtil.fillTypicalBundleProperties(lineBuilder, props);

        // SGE profile
        if (!InstallUtils.isWindows()) {
            lineBuilder.addEmptyLine();
            lineBuilder.addLine("SGE Profile File", props.getProperty("sge.profile.file"));
        }

        return lineBuilder.toString();
    }

    abstract LineBuilder getLineBuilder();
}
