/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.page;

import org.tp23.antinstaller.InstallerContext;

/**
 * Makes the content of a summary page.
 */
public interface SummaryContentGenerator {

    String generate(InstallerContext ctx);
}
