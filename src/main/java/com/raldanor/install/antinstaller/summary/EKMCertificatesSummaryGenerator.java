/*
 * Builds a short summary of the certificate settings. It reads only the SummaryUtil properties,
 * not the result container. The output is a blank line, a title, and three lines for the two host
 * names and the keystore password. Subclasses supply the LineBuilder, which fixes HTML or text
 * output.
 */
package com.raldanor.install.antinstaller.summary;

import java.util.Properties;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.page.SummaryContentGenerator;

public abstract class EKMCertificatesSummaryGenerator implements SummaryContentGenerator {

    public String generate(final InstallerContext ctx) {
        return generate(SummaryUtil.getProperties(ctx));
    }

    String generate(final Properties props) {
        final LineBuilder lineBuilder = getLineBuilder();
        lineBuilder.addEmptyLine();
        lineBuilder.addTitle("EKM Integration Certificates")
                .addLine("- RaldaNor Hostname", props.getProperty("ekminteractive.ef.hostname"))
                .addLine("- EKM Hostname", props.getProperty("ekminteractive.ekm.hostname"))
                .addLine("- Keystore Password", props.getProperty("ekminteractive.ui.password") == null ? null : "********");

        return lineBuilder.toString();
    }

    private void addProperty(final Properties props, final LineBuilder lineBuilder, final String description,
            final String key) {
        final String property = props.getProperty(key);
        if (property != null && !property.trim().isEmpty()) {
            lineBuilder.addEmptyLine();
            lineBuilder.addLine(description, property);
        }
    }

    abstract LineBuilder getLineBuilder();

}
