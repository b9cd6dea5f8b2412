/*
 * Makes the LSF summary render as HTML by supplying a new HTML LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EfLsfSummaryGeneratorHtml extends EfLsfSummaryGenerator {
    @Override
    LineBuilder getLineBuilder() {
        return LineBuilder.getHtmlLineBuilder();
    }
}
