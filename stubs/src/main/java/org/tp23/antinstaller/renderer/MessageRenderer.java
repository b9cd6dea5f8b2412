/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.renderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Shows errors to the user and asks yes/no questions, on a console.
 */
public class MessageRenderer {

    private final BufferedReader in;

    private final PrintStream out;

    public MessageRenderer(final BufferedReader in, final PrintStream out) {
        this.in = in;
        this.out = out;
    }

    public void printError(final String message) {
        out.println("ERROR: " + message);
    }

    /**
     * Only an answer "y" or "yes" (any case) is a yes; no answer is a no.
     */
    public boolean prompt(final String message) {
        out.print(message + " (y/n) ");
        out.flush();
        try {
            final String answer = in.readLine();
            return answer != null && (answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes"));
        } catch (final IOException e) {
            return false;
        }
    }
}
