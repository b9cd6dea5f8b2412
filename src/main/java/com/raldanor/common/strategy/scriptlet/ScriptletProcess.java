package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.io.NullOutputStream;
import com.raldanor.timing.Traced;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclass of {@link Process} which handles scripts execution.
 */
class ScriptletProcess extends Process {

    /**
     * {@link ScriptletRunnable} instance associated to this ScriptletProcess
     */
    private ScriptletRunnable scriptletRunnable;

    /**
     * This process stdout stream.
     */
    private final ThreadLocalPrintStream stdout;

    /**
     * This process stderr stream.
     */
    private final ThreadLocalPrintStream stderr;

    /**
     * Flag to remember if scriplet execution is over.
     */
    private boolean scriptletRunnableExecuted;

    /**
     * Constructor, the ScriptletProcess instance is created by the
     * {@link ScriptletRunner#executeScriptlet(String)} method.
     * 
     * @param scriptletRunnable the implicit runnable that is used to execute the script.
     * @param stdout a pointer to the stdout of the scriptlet.
     * @param stderr a pointer to the stderr of the scriptlet.
     */
    ScriptletProcess(ScriptletRunnable scriptletRunnable,
                     ThreadLocalPrintStream stdout,
                     ThreadLocalPrintStream stderr) {
        this.scriptletRunnable = scriptletRunnable;
        this.stdout = stdout;
        // Both streams are marked as serving a running scriptlet as soon as the process exists,
        // before the script has run; destroy undoes this.
        this.stdout.setRunningScriptlet();
        this.stderr = stderr;
        this.stderr.setRunningScriptlet();
    }

    /**
     * Destroy the inner scriptlet process: drops the runnable and resets both streams.
     */
    @Override
    public void destroy() {
        scriptletRunnable = null;
        // Each stream is unmarked before it is cleared.
        stdout.unsetRunningScriptlet();
        stdout.clear();
        stderr.unsetRunningScriptlet();
        stderr.clear();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Process#exitValue()
     */
    @Override
    public int exitValue() {
        // Forces execution first, so the exit value is only given after the script has finished.
        waitBeforeAnswering();

        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Process#getErrorStream()
     */
    @Override
    public InputStream getErrorStream() {
        waitBeforeAnswering();
        // Runs the script first, so the returned stream already holds everything it wrote.
        return stderr.getInputStream();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Process#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        waitBeforeAnswering();
        return stdout.getInputStream();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Process#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        // a scriptlet cannot ask for inputs
        return NullOutputStream.sharedInstance();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Process#waitFor()
     */
    @Override
    public int waitFor() throws InterruptedException {
        // Runs the scriptlet synchronously on the calling thread, at most once. Once destroy has
        // dropped the runnable, this does nothing and still returns 0.
        if (scriptletRunnable != null && !scriptletRunnableExecuted) {
            scriptletRunnable.run();
            // run() catches every Throwable itself, so this flag is set even when the script
            // fails, and a failed script is never rerun.
            scriptletRunnableExecuted = true;
        }
        // Always 0: script failures are reported by getResult throwing, not by an exit code.
        return 0;
    }

    boolean isStreaming() {
        // Runs the script first, so the answer reflects the streams after execution.
        this.waitBeforeAnswering();
        return stdout.isActive() || stderr.isActive() ? true : false;
    }

    @Traced
    Object getResult() {
        // Forces execution, so a failure recorded during the run surfaces here as a
        // ScriptletError.
        waitBeforeAnswering();
        return scriptletRunnable.getValue();
    }

    private void waitBeforeAnswering() {
        try {
            this.waitFor();
        } catch (InterruptedException e) {
            // ignored
        }
    }
}
