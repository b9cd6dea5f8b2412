/*
 * Stand-in for the installer framework (org.tp23.antinstaller), which no registry serves.
 * Written from the calls of com.raldanor.install.
 */
package org.tp23.antinstaller.renderer.text;

/**
 * Console form of a directory field, the same as that of a file field.
 */
public class DirectoryInputRenderer extends FileInputRenderer {
}
