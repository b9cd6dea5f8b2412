/*
 * Produces the EF2015 summary as HTML by supplying the HTML LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EF2015SummaryGeneratorHtml extends EF2015SummaryGenerator {

    LineBuilder getLineBuilder() {
        return LineBuilder.getHtmlLineBuilder();
    }

}
