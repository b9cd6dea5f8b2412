/*
 * Adds nothing to EfLsfSummaryGeneratorText; every behaviour is inherited from it unchanged.
 */
package com.raldanor.install.antinstaller.summary.ef4lsf;

import com.raldanor.install.antinstaller.summary.EfLsfSummaryGeneratorText;

public class TextSummaryGenerator extends EfLsfSummaryGeneratorText
{
}
