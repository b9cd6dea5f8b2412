/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends messages and stack traces to the installation log file.
 */
public class Logger {

    private final String fileName;

    public Logger(final String fileName) {
        this.fileName = fileName;
    }

    public void log(final String message) {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
            out.println(message);
        } catch (final IOException e) {
            System.err.println(message);
        }
    }

    public void log(final Throwable throwable) {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
            throwable.printStackTrace(out);
        } catch (final IOException e) {
            throwable.printStackTrace();
        }
    }
}
