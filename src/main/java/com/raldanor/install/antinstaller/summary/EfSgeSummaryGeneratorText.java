/*
 * Makes the SGE summary render as plain text by supplying a new text LineBuilder.
 */
package com.raldanor.install.antinstaller.summary;

public class EfSgeSummaryGeneratorText extends EfSgeSummaryGenerator {
    @Override
    LineBuilder getLineBuilder() {
        return LineBuilder.getTextLineBuilder();
    }
}
