/*
 * Produces the certificate summary as plain text by supplying the text LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EKMCertificatesSummaryGeneratorText extends EKMCertificatesSummaryGenerator {

    LineBuilder getLineBuilder() {
        return LineBuilder.getTextLineBuilder();
    }

}
