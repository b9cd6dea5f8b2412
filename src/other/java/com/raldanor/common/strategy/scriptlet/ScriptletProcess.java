package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.io.NullOutputStream;
import com.raldanor.timing.Traced;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements the Process interface for Scriptlets.
 *
 */
class ScriptletProcess extends Process {

    /**
     * Not final because destroy clears it.
     */
    private ScriptletRunnable scriptletRunnable;
    private final ThreadLocalPrintStream stdout;
    private final ThreadLocalPrintStream stderr;
    /**
     * Set only after run() returns normally. If run() throws, the flag stays false and the next
     * query runs the scriptlet again.
     */
    private boolean scriptletRunnableExecuted;

    /**
     * Builds a new scriptlet process.
     * @param scriptletRunnable the script let runnable to execute upon
     * a request for the answer is done
     * @param stdout out stream
     * @param stderr error stream
     */
    ScriptletProcess(
        final ScriptletRunnable scriptletRunnable,
        final ThreadLocalPrintStream stdout,
        final ThreadLocalPrintStream stderr) {

        this.scriptletRunnable = scriptletRunnable;

        this.stdout = stdout;
        // Marks both streams as serving a running scriptlet, and destroy undoes this. Every
        // instance must therefore be destroyed.
        this.stdout.setRunningScriptlet();
        this.stderr = stderr;
        this.stderr.setRunningScriptlet();
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
        // After destroy, waitFor does nothing, and getResult must not be called, since the
        // runnable is gone.
        this.scriptletRunnable = null;
        this.stdout.unsetRunningScriptlet();
        this.stdout.clear();
        this.stderr.unsetRunningScriptlet();
        this.stderr.clear();
    }

    /** {@inheritDoc} */
    @Override
    public int exitValue() {
        // Runs the scriptlet first if needed and then always reports 0. It never throws the way
        // Process.exitValue does for an unfinished process.
        waitBeforeAnswering();
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getErrorStream() {
        waitBeforeAnswering();
        return this.stderr.getInputStream();
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getInputStream() {
        waitBeforeAnswering();
        return this.stdout.getInputStream();
    }

    /** {@inheritDoc} */
    @Override
    public OutputStream getOutputStream() {
        // Scriptlets read no stdin. Anything written here is discarded.
        return NullOutputStream.sharedInstance();
    }

    /** {@inheritDoc} */
    @Override
    public int waitFor() throws InterruptedException {
        // The scriptlet runs on the calling thread, and this call blocks until it finishes.
        if (this.scriptletRunnable != null && !this.scriptletRunnableExecuted) {
            this.scriptletRunnable.run();
            this.scriptletRunnableExecuted = true;
        }
        return 0;
    }

    boolean isStreaming() {
        waitBeforeAnswering();
        return this.stdout.isActive() || this.stderr.isActive();
    }

    /**
     * Runs the scriptlet if needed and returns its value.
     * @return the value produced by the scriptlet.
     */
    @Traced
    Object getResult() {
        waitBeforeAnswering();
        return this.scriptletRunnable.getValue();
    }

    private void waitBeforeAnswering() {
        try {
            // The waitFor shown never throws InterruptedException, so this handler is never
            // reached.
            waitFor();
        } catch (final InterruptedException e) {
            // interruption is ignored
        }
    }

}
