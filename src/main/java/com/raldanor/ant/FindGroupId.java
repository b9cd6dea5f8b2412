package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.ExecTask;

/**
 * This task finds the group id of a user. This works on UNIX-like systems, on Windows the result is
 * the empty string.
 */
public class FindGroupId extends ExecTask {
    
    private String username;
    
    /**
     * Task Configuration.
     */
    public FindGroupId() {
        super();
        // With the unix OS family, ExecTask skips execution on other systems, so the result stays
        // empty on Windows.
        setOsFamily("unix");
        setExecutable(findExecutable());
    }
    
    private String findExecutable() {
        return InstallUtils.isWindows()
                ? ""
                : "/bin/sh";
    }
    
    private void createArguments() {
        if (!InstallUtils.isWindows()) {
            createArg().setValue("-c");
            createArg().setValue("id -g " + quote(username));
        }
    }
    
    /**
     * Quotes a value for the shell; blank values are left as they are.
     */
    private static String quote(final String value) {
        // A null value becomes the text "null".
        if (value == null || value.trim().isEmpty()) {
            return String.valueOf(value);
        }
        // Closes the quote, emits an escaped quote, then reopens, so o'neil becomes 'o'\''neil'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
    
    /**
     * Sets the username.
     * @param username the username
     */
    public void setUsername(final String username) {
        this.username = username;
        // Arguments are appended on every call, so setting the username twice adds a second -c
        // pair.
        createArguments();
    }
    
    /** {@inheritDoc} */
    @Override
    protected void checkConfiguration() throws BuildException {
        super.checkConfiguration();
        // Without a username, the group of the user running this JVM is looked up.
        if (InstallUtils.isVoid(username)) {
            setUsername(System.getProperty("user.name"));
        }
    }
    
}
