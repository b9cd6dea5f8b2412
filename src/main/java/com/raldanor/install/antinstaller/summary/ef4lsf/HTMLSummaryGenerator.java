/*
 * Adds nothing to EfLsfSummaryGeneratorHtml; every behaviour is inherited from it unchanged.
 */
package com.raldanor.install.antinstaller.summary.ef4lsf;

import com.raldanor.install.antinstaller.summary.EfLsfSummaryGeneratorHtml;

public class HTMLSummaryGenerator extends EfLsfSummaryGeneratorHtml
{
}
