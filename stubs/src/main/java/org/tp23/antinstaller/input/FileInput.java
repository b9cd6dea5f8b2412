/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.input;

/**
 * A field that asks for a file.
 */
public class FileInput extends InputField {
}
