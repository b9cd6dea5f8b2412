/*
 * Produces the certificate summary as HTML by supplying the HTML LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EKMCertificatesSummaryGeneratorHtml extends EKMCertificatesSummaryGenerator {

    LineBuilder getLineBuilder() {
        return LineBuilder.getHtmlLineBuilder();
    }

}
