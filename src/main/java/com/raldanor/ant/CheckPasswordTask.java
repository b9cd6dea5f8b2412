/*
 * Checks a username and password by starting an external checker through a wrapper script, sending
 * it the credentials on stdin, and storing its exit code in an Ant property. execute validates and
 * then calls runExecute. runExecute builds a NUL-separated byte buffer, launches "wrapperScript
 * checkPassword efadmin", writes the buffer, closes stdin and waits for the exit code.
 */
package com.raldanor.ant;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.ant.BuildException;

public class CheckPasswordTask extends RaldaNorTask {

    private String efadmin;
    private String property;
    private String username;
    private String password;
    private String pamService = null;
    private String checkPassword;
    private String wrapperScript;

    /**
     * Execute.
     */
    @Override
    public final void execute() throws BuildException {
        validateAttributes();
        // setNewProperty leaves an existing property unchanged; the value is the exit code, or -1
        // if the wait was interrupted.
        getProject().setNewProperty(property, String.valueOf(runExecute()));
    }

    /**
     * Run the execute task.
     * 
     * @return the exit value of the "checkpw" process
     */
    protected int runExecute() throws BuildException {
        int result = -1;

        byte[] byUsername = username.getBytes();
        byte[] byPassword = password.getBytes();
        // Room for both strings plus a NUL after each: username "ab" and password "cd" give
        // 2+1+2+1 = 6 bytes, laid out as a b 0 c d 0. getBytes uses the platform default charset.
        int maxLen = byUsername.length + 1 + byPassword.length + 1;
        byte[] pipe = new byte[maxLen];

        int index = 0;
        for (int i = 0; i < byUsername.length; i++) {
            pipe[index++] = byUsername[i];
        }
        pipe[index++] = 0x00;
        for (int i = 0; i < byPassword.length; i++) {
            pipe[index++] = byPassword[i];
        }
        pipe[index++] = 0x00;

        Process process = null;
        try {
            // Runtime.exec(String) splits this on whitespace, so none of the three parts may
            // contain spaces.
            String cmd = wrapperScript + " " + checkPassword + " " + efadmin;
            if (pamService != null) {
                // With an environment array the child gets only PAM_SERVICE rather than this JVM's
                // variables; without pamService it inherits the full environment.
                String[] envVariables = new String[] { "PAM_SERVICE=" + pamService };
                process = Runtime.getRuntime().exec(cmd, envVariables);
            } else {
                process = Runtime.getRuntime().exec(cmd);
            }
        } catch (IOException e) {
            throw new BuildException("Unable to create process for executable " + wrapperScript + ".", e);
        }

        // Buffer sized to the whole payload so it goes out in one flush; closing the stream ends
        // the child's stdin.
        OutputStream output = new BufferedOutputStream(process.getOutputStream(), maxLen);

        try {
            output.write(pipe);
            output.flush();
            output.close();
        } catch (IOException e) {
            throw new BuildException("Unable to write to the process stdin.", e);
        }

        try {
            result = process.waitFor();
        } catch (InterruptedException e) {
            // ignore
        }

        return result;
    }

    /**
     * Validate the attributes.
     */
    protected void validateAttributes() throws BuildException {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCheckPassword() {
        return checkPassword;
    }

    public void setCheckPassword(String checkPassword) {
        this.checkPassword = checkPassword;
    }

    public String getEfadmin() {
        return efadmin;
    }

    public void setEfadmin(String efadmin) {
        this.efadmin = efadmin;
    }

    public String getPamService() {
        return pamService;
    }

    public void setPamService(String pamService) {
        this.pamService = pamService;
    }

    public String getWrapperScript() {
        return wrapperScript;
    }

    public void setWrapperScript(String wrapperScript) {
        this.wrapperScript = wrapperScript;
    }

}
