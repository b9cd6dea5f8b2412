/*
 * Sets two Ant properties to server and agent memory sizes, in megabytes, chosen from the
 * MemAvailable line of /proc/meminfo. The available memory is divided by three and snapped to the
 * nearest server size in a fixed table, and that entry's paired agent size is used with it. Any
 * failure along the way, such as the file being absent or the line failing to parse, falls back to
 * 1024 and 512.
 */
package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Compute optimal memory settings for RaldaNor Server and Gateway
 */
public class ComputeMemorySettings extends RaldaNorTask {

    /**
     * Memory settings for RaldaNor Server and Gateway
     */
    private static final class Memory {

        /**
         * Both sizes are in megabytes.
         */
        final int server;
        final int agent;

        Memory(int server, int agent) {
            this.server = server;
            this.agent = agent;
        }

    }

    private static final int SERVER_DEFAULT_MEMORY_MB = 1024;

    private static final int AGENT_DEFAULT_MEMORY_MB = 512;

    /**
     * Ordered by rising server size; getOptimalMemorySetting relies on this order when comparing
     * neighbours.
     */
    private static final List<Memory> MEMORY_SETTINGS_MB = Collections.unmodifiableList(Arrays.asList(new Memory(SERVER_DEFAULT_MEMORY_MB, AGENT_DEFAULT_MEMORY_MB),  // 1GB
                                                                                                      new Memory(1536, 512),  // 1.5GB
                                                                                                      new Memory(2048, 768),  // 2GB
                                                                                                      new Memory(2560, 768),  // 2.5GB
                                                                                                      new Memory(3072, 1024))); // 3GB

    private static final int MEMORY_FACTOR = 3;

    /**
     * Yields a line such as "MemAvailable:  6144000 kB"; the value is the second
     * whitespace-separated token, in kilobytes.
     */
    private static final String[] COMMAND = { "/bin/bash", "-c", "cat /proc/meminfo | grep MemAvailable" };

    private String serverMemProperty;
    private String agentMemProperty;

    @Override
    public void execute() throws BuildException {
        validateAttributes();
        try {
            Process process = Runtime.getRuntime().exec(COMMAND);
            process.waitFor();
            BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String output = outputReader.readLine();
            String[] tokens = output.split("\\s+");
            // Kilobytes to megabytes by integer division: 6144000 kB gives 6000 MB. A null line
            // (no match) makes split throw, which lands in the fallback below.
            int availableMemoryMB = Integer.parseInt(tokens[1]) / 1024;
            Memory optimalMemory = getOptimalMemorySetting(availableMemoryMB);
            getProject().setProperty(serverMemProperty, String.valueOf(optimalMemory.server));
            getProject().setProperty(agentMemProperty, String.valueOf(optimalMemory.agent));
        } catch (Exception e) { // catch all exceptions and don't propagate them
            getProject().setProperty(serverMemProperty, String.valueOf(SERVER_DEFAULT_MEMORY_MB));
            getProject().setProperty(agentMemProperty, String.valueOf(AGENT_DEFAULT_MEMORY_MB));
        }
    }

    public String getServerMemProperty() {
        return serverMemProperty;
    }

    public void setServerMemProperty(String serverMemProperty) {
        this.serverMemProperty = serverMemProperty;
    }

    public String getAgentMemProperty() {
        return agentMemProperty;
    }

    public void setAgentMemProperty(String agentMemProperty) {
        this.agentMemProperty = agentMemProperty;
    }

    /**
     * Assert that all required attributes are set.
     *
     * @throws BuildException if validation fails
     */
    private void validateAttributes() throws BuildException {
        if (InstallUtils.isVoid(serverMemProperty)) {
            throw new BuildException("Given serverMemProperty name is null or empty");
        }
        if (InstallUtils.isVoid(agentMemProperty)) {
            throw new BuildException("Given agentMemProperty name is null or empty");
        }
    }

    /**
     * Compute optimal memory setting given the available amount of memory
     *
     * @param  availableMemory    available memory to consider
     * @return                    optimal memory setting
     */
    private Memory getOptimalMemorySetting(final int availableMemory) {
        // Example: 6000 MB gives a target of 2000, which is above both 1024 and 1536. It lies 464
        // above 1536 but only 48 below 2048, so 2048/768 is returned. Targets at or below 1024
        // return the first entry, and targets beyond 3072 return the last.
        int targetMemory = availableMemory / MEMORY_FACTOR;
        for (int i = 0; i < MEMORY_SETTINGS_MB.size(); i++) {
            Memory current = MEMORY_SETTINGS_MB.get(i);
            if (targetMemory <= current.server || i == MEMORY_SETTINGS_MB.size() - 1) {
                return current;
            } else {
                Memory next = MEMORY_SETTINGS_MB.get(i + 1);
                if (targetMemory < next.server) {
                    // A tie goes to the larger setting, because equal distances fail the strict
                    // less-than.
                    if (targetMemory - current.server < next.server - targetMemory) {
                        return current;
                    } else {
                        return next;
                    }
                }
            }
        }
        return new Memory(SERVER_DEFAULT_MEMORY_MB, AGENT_DEFAULT_MEMORY_MB);
    }

}
