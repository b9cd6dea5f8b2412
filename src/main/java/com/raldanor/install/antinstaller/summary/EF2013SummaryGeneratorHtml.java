/*
 * Produces the EF2013 summary as HTML by supplying the HTML LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EF2013SummaryGeneratorHtml extends EF2013SummaryGenerator {

    LineBuilder getLineBuilder() {
        return LineBuilder.getHtmlLineBuilder();
    }

}
