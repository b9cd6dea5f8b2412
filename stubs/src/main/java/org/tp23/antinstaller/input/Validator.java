/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.input;

import java.util.Locale;

import org.tp23.antinstaller.InstallerContext;

/**
 * Checks an input value; a refusal is thrown and turned into a message by getErrorMessage.
 */
public interface Validator {

    void validate(String text, InstallerContext ctx) throws Exception;

    String getErrorMessage(Throwable throwable, Locale locale);
}
