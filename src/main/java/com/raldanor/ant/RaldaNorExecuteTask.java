/*
 * Base for tasks that run a Java class as a separate process; subclasses check their attributes
 * and then call runExternalProcess with a class name and arguments. The command line uses the JVM
 * under javaHome when one is set, and the configured classpath or else this JVM's own classpath.
 * Output and error streams are captured in memory. With failOnError set, a failing exit code or
 * any non-blank error output ends the build. The captured streams are logged after runExecute
 * returns.
 */
package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Base class for tasks that run a Java class in an external process,
 * optionally using a specific JAVA_HOME.
 */
public abstract class RaldaNorExecuteTask extends RaldaNorTask {

    private boolean         failOnError = true;
    /**
     * Created on first use and then reused, so output from several runExternalProcess calls in one
     * task builds up in the same buffer.
     */
    private ByteArrayOutputStream stdout;
    private ByteArrayOutputStream stderr;
    private Path            classpath;
    private String          javaHome;
    
    /** Sets the fail policy. */
    public void setFailonerror(final boolean fail) {
        failOnError = fail;
    }
    
    /** Sets the Java home used to run the external process. */
    public void setJavaHome(final String javaHome) {
        this.javaHome  = javaHome;
        log(translate("exec.info.javahome", javaHome), Project.MSG_DEBUG);
    }
    
    /** Sets the classpath. */
    public void setClasspath(final Path classpath) {
        // A second setClasspath appends to the first instead of replacing it.
        if (this.classpath == null) {
            this.classpath = classpath;
        } else {
            this.classpath.append(classpath);
        }
    }
    
    /** Gets the classpath. */
    public Path getClasspath() {
        return classpath;
    }
    
    /** Creates the classpath. */
    public Path createClasspath() {
        if (classpath == null) {
            classpath = new Path(getProject());
        }
        // Returns a new nested path inside the task's classpath, for the build file to fill in.
        return classpath.createPath();
    }
    
    /** Sets the classpath by reference. */
    public void setClasspathRef(final Reference reference) {
        createClasspath().setRefid(reference);
    }
    
    /** {@inheritDoc} */
    @Override
    public final void execute() throws BuildException {
        // Fixed order: validate, run, then log the captured output; if runExecute throws, nothing
        // is logged here.
        validateAttributes();
        runExecute();
        dumpExternalProcessStreams();
    }
    
    /** Runs the task. */
    protected abstract void runExecute() throws BuildException;
    /** Validates the task attributes. */
    protected abstract void validateAttributes() throws BuildException;
    
    private void dumpExternalProcessStreams() {
        String tmp = getStdout();
        // stdout is logged at debug level and stderr below at verbose level, each only when
        // non-blank.
        if ((tmp != null) && !InstallUtils.isVoid(tmp)) {
            log(translate("exec.info.stdout", tmp), Project.MSG_DEBUG);
        }
        tmp = getStderr();
        if ((tmp != null) && !InstallUtils.isVoid(tmp)) {
            log(translate("exec.verbose.stderr", tmp), Project.MSG_VERBOSE);
        }
    }
    
    protected String runExternalProcess(final String className, final String... options) {
        doExecute(createCommandLine(className, options));
        checkErrors();
        // Example: stdout "user-added" followed by one line separator gives "user-added"; only one
        // trailing separator is removed.
        return clean(getStdout());
    }
    
    private void doExecute(final CommandlineJava commandline) {
        final Execute execute = createExecute(commandline.getCommandline());
        try {
            execute.execute();
            // Checked before checkErrors, so a failing exit code is reported with its own message
            // together with the error output; with failOnError off, neither check throws.
            if (failOnError && Execute.isFailure(execute.getExitValue())) {
                String error = getStderr();
                if (error == null) {
                    error = "";
                }
                throw new BuildException(translate("exec.fail.error", error), getLocation());
            }
        } catch (final IOException ioe) {
            throw new BuildException(translate("exec.io.error", ioe.getMessage()), getLocation());
        }
    }

    private CommandlineJava createCommandLine(final String className, final String... options) {
        final CommandlineJava commandline = new CommandlineJava();
        if (getJavaHome() != null) {
            // Without a javaHome, CommandlineJava's default VM is used.
            commandline.setVm(InstallUtils.findJavaExecutableFor(getJavaHome()));
        }
        commandline.setClassname(className);
        if (options != null) {
            for (final String option : options) {
                commandline.createArgument().setValue(option);
            }
        }
        setClassPath(commandline);
        return commandline;
    }

    private void checkErrors() {
        if (failOnError) {
            final String error = getStderr();
            // Error output alone fails the task even when the exit code is success; blank or
            // whitespace-only output is ignored.
            if (error != null && error.trim().length() > 0) {
                throw new BuildException(translate("exec.check.error", error));
            }
        }
    }

    private String clean(final String string) {
        String cleaned = string;
        // Uses this JVM's line separator, so output that ends in a different separator is returned
        // unchanged.
        final String LF = System.getProperty("line.separator");
        if (cleaned != null && cleaned.endsWith(LF)) {
            cleaned = cleaned.substring(0, cleaned.length() - LF.length());
        }
        return cleaned;
    }

    private Execute createExecute(final String[] commandLine) {
        // Pumps the child's stdout and stderr into the in-memory buffers while it runs.
        final Execute execute = new Execute(new PumpStreamHandler(createStdout(), createStderr()));
        execute.setAntRun(getProject());
        execute.setCommandline(commandLine);
        return execute;
    }

    private void setClassPath(final CommandlineJava commandline) {
        if (getClasspath() != null) {
            // An explicitly configured classpath wins; otherwise the child gets the classpath of
            // the JVM running Ant.
            commandline.createClasspath(getProject()).add(getClasspath());
        } else {
            final Path path = new Path(getProject(), System.getProperty("java.class.path"));
            commandline.createClasspath(getProject()).add(path);
        }
    }

    private OutputStream createStdout() {
        if (stdout == null) {
            stdout = new ByteArrayOutputStream();
        }
        return stdout;
    }

    private OutputStream createStderr() {
        if (stderr == null) {
            stderr = new ByteArrayOutputStream();
        }
        return stderr;
    }

    protected String getStderr() {
        // Null until a process has been run.
        return stderr != null ? stderr.toString() : null;
    }

    protected String getStdout() {
        return stdout != null ? stdout.toString() : null;
    }

    protected String getJavaHome() {
        return javaHome;
    }
    
}
