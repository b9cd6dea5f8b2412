/*
 * Builds a summary containing only the common bundle lines that SummaryUtil fills from its own
 * properties. The result container is not consulted, and the subclass's LineBuilder chooses HTML
 * or text output.
 */
package com.raldanor.install.antinstaller.summary;

import java.util.Properties;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.page.SummaryContentGenerator;

public abstract class EfGenericBundleSummaryGenerator implements SummaryContentGenerator {

    public String generate(final InstallerContext ctx) {
        return generate(SummaryUtil.getProperties(ctx));
    }

    String generate(final Properties props) {
        final LineBuilder lineBuilder = getLineBuilder();
        SummaryUtil.fillTypicalBundleProperties(lineBuilder, props);
        return lineBuilder.toString();
    }

    abstract LineBuilder getLineBuilder();
}
