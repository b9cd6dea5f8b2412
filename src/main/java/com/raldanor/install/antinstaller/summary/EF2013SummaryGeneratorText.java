/*
 * Produces the EF2013 summary as plain text by supplying the text LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EF2013SummaryGeneratorText extends EF2013SummaryGenerator {

    LineBuilder getLineBuilder() {
        return LineBuilder.getTextLineBuilder();
    }

}
