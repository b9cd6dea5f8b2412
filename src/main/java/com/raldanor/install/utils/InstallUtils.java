/*
 * Static helpers for blank-string checks, operating-system detection from the os.name property,
 * locating a JDK's java launcher and recognizing the root login.
 */
package com.raldanor.install.utils;

import java.io.File;

public final class InstallUtils {

    private static final String ROOT = "root";

    private static final String OS_NAME = "os.name";

    private static final String MAC = "mac";

    private static final String LINUX = "linux";

    private static final String WIN = "win";

    private static final String JAVA = "java";

    private static final String BIN = "bin";

    private static final String EXE = ".exe";

    private InstallUtils() {
        super();
    }

    public static boolean isVoid(final String string) {
        // Null, "" and "   " all count as void.
        return (string == null) || string.trim().isEmpty();
    }

    public static boolean isWindows() {
        // Lower-cased os.name must begin with "win"; Linux and Mac checks match anywhere in the
        // name instead.
        return getOS().startsWith(WIN);
    }

    private static String getOS() {
        return System.getProperty(OS_NAME).toLowerCase();
    }

    public static boolean isLinux() {
        return getOS().contains(LINUX);
    }

    public static boolean isMac() {
        return getOS().contains(MAC);
    }

    public static String findJavaExecutableFor(final String javaHome) {
        // For javaHome "/opt/jdk" this yields "/opt/jdk/bin/java", plus ".exe" on Windows; the
        // file's existence is not checked.
        final File javaCmd = new File(new File(javaHome, BIN), JAVA);
        return getPlatformExecutable(javaCmd.getAbsolutePath());
    }

    private static String getPlatformExecutable(final String path) {
        if (isWindows()) {
            return path + EXE;
        }
        return path;
    }

    /**
     * Checks if the login name is "root"
     * 
     * @param username
     *        the user name to be checked
     * @return TRUE if the login name is "root", FALSE otherwise
     */
    public static boolean isRoot(final String username) {
        // Case-sensitive exact match; null gives false.
        return ROOT.equals(username);
    }

}
