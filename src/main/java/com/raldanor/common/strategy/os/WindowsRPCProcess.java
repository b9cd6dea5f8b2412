/*
 * Presents output that was already captured in a map as a finished Process, so callers can read it
 * through the standard Process stream methods. The constructor turns the "stdout" and "stderr"
 * entries into input streams. destroy drops both streams, after which the getters fall back to the
 * shared NullInputStream.
 */
package com.raldanor.common.strategy.os;

import com.raldanor.common.io.NullInputStream;
import com.raldanor.common.io.NullOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Process whose output and error streams are taken from an already captured map of
 * "stdout" and "stderr" contents.
 */
class WindowsRPCProcess extends Process {
    // /////////////////////////////////////////////////////////////////////////////
    private static final String STDERR = "stderr";

    private static final String STDOUT = "stdout";

    // /////////////////////////////////////////////////////////////////////////////
    private InputStream stdout;

    private InputStream stderr;

    // /////////////////////////////////////////////////////////////////////////////
    WindowsRPCProcess(Map<String, String> map) {
        // Rejects a null map and any map that lacks either key. The values are turned into streams
        // with IOUtils.toInputStream.
        super();

        if (map == null) {
            throw new IllegalArgumentException("Null streams");
        }

        if (!map.containsKey(STDOUT)) {
            throw new IllegalArgumentException("Null " + STDOUT);
        }

        if (!map.containsKey(STDERR)) {
            throw new IllegalArgumentException("Null " + STDERR);
        }

        stdout = IOUtils.toInputStream(getStream(map, STDOUT));
        stderr = IOUtils.toInputStream(getStream(map, STDERR));
    }

    private String getStream(Map<String, String> map, String stream) {
        return map.get(stream);
    }

    // /////////////////////////////////////////////////////////////////////////////
    @Override
    public void destroy() {
        // After this, both stream getters return the shared NullInputStream.
        stdout = null;
        stderr = null;
    }

    @Override
    public int exitValue() {
        // The output was captured before this object exists, so the exit status is fixed at 0.
        return 0;
    }

    @Override
    public InputStream getErrorStream() {
        InputStream ret = null;

        if (stderr != null) {
            ret = stderr;
        } else {
            ret = NullInputStream.sharedInstance();
        }

        return ret;
    }

    @Override
    public InputStream getInputStream() {
        InputStream ret = null;

        if (stdout != null) {
            ret = stdout;
        } else {
            ret = NullInputStream.sharedInstance();
        }

        return ret;
    }

    @Override
    public OutputStream getOutputStream() {
        // There is no live process to read input, so callers get the shared NullOutputStream.
        return NullOutputStream.sharedInstance();
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Returns at once with status 0, because there is nothing to wait for.
        return 0;
    }

    // /////////////////////////////////////////////////////////////////////////////
}
