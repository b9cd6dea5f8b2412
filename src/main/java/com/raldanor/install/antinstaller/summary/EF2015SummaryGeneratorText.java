/*
 * Produces the EF2015 summary as plain text by supplying the text LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EF2015SummaryGeneratorText extends EF2015SummaryGenerator {

    LineBuilder getLineBuilder() {
        return LineBuilder.getTextLineBuilder();
    }

}
