/*
 * Splits a comma-separated list of job manager names into four Ant properties. The first is the
 * full list with every "dcvsm" entry moved to the end. The others are the first remaining entry as
 * the Linux interactive manager, an always empty Windows value, and the "dcvsm" entries on their
 * own. All five attributes must be non-empty before anything is set.
 */
package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Configure job managers
 */
public class ConfigureJobManagers extends RaldaNorTask {

    /**
     * Matched exactly and case-sensitively; tokens are not trimmed, so " dcvsm" counts as an
     * ordinary manager.
     */
    private static final String JOB_MANAGER_DCVSM = "dcvsm";

    private String input;

    private String outputProperty;
    private String linuxProperty;
    private String windowsProperty;
    private String delegatesProperty;

    @Override
    public void execute() throws BuildException {
        validateAttributes();

        List<String> output = new ArrayList<>();
        List<String> delegates = new ArrayList<>();
        String linuxInteractiveJobManager = null;

        // Example: "slurm,dcvsm,pbs" gives output "slurm,pbs,dcvsm", Linux "slurm" and delegates
        // "dcvsm". Order among the other entries is kept, and duplicates are not removed.
        String[] jobManagers = input.split(",");
        for (String jobManager : jobManagers) {
            if (JOB_MANAGER_DCVSM.equals(jobManager)) {
                delegates.add(jobManager);
            } else {
                // Only the first non-delegate entry is kept; if every entry is "dcvsm", the Linux
                // property ends up empty.
                if (linuxInteractiveJobManager == null) {
                    linuxInteractiveJobManager = jobManager;
                }
                output.add(jobManager);
            }
        }
        if (!delegates.isEmpty()) {
            output.addAll(delegates);
        }

        getProject().setProperty(outputProperty, String.join(",", output));
        getProject().setProperty(linuxProperty, linuxInteractiveJobManager != null ? linuxInteractiveJobManager : "");
        // Set to an empty string whatever the input.
        getProject().setProperty(windowsProperty, "");
        getProject().setProperty(delegatesProperty, String.join(",", delegates));

    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutputProperty() {
        return outputProperty;
    }

    public void setOutputProperty(String outputProperty) {
        this.outputProperty = outputProperty;
    }

    public String getLinuxProperty() {
        return linuxProperty;
    }

    public void setLinuxProperty(String linuxProperty) {
        this.linuxProperty = linuxProperty;
    }

    public String getWindowsProperty() {
        return windowsProperty;
    }

    public void setWindowsProperty(String windowsProperty) {
        this.windowsProperty = windowsProperty;
    }

    public String getDelegatesProperty() {
        return delegatesProperty;
    }

    public void setDelegatesProperty(String delegatesProperty) {
        this.delegatesProperty = delegatesProperty;
    }

    /**
     * Assert that all required attributes are set.
     *
     * @throws BuildException if validation fails
     */
    private void validateAttributes() throws BuildException {
        if (InstallUtils.isVoid(input)) {
            throw new BuildException("Given input is null or empty");
        }
        if (InstallUtils.isVoid(outputProperty)) {
            throw new BuildException("Given outputProperty name is null or empty");
        }
        if (InstallUtils.isVoid(linuxProperty)) {
            throw new BuildException("Given linuxProperty name is null or empty");
        }
        if (InstallUtils.isVoid(windowsProperty)) {
            throw new BuildException("Given windowsProperty name is null or empty");
        }
        if (InstallUtils.isVoid(delegatesProperty)) {
            throw new BuildException("Given delegatesProperty name is null or empty");
        }
    }

}
