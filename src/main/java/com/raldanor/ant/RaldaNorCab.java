/*
 * Extends Ant's cab task so that the cab file is built with an executable chosen in the build
 * file. The parent's exec task is wrapped in a proxy that keeps only the first executable it
 * receives. createExec sets the chosen path on the proxy at once, so later setExecutable calls on
 * the returned task have no effect. Other settings made through the proxy are forwarded to the
 * wrapped task, which is the one that runs.
 */
package com.raldanor.ant;

import com.raldanor.install.utils.I18nHelper;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.optional.Cab;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.RedirectorElement;

/**
 * setExecutable must be called before createExec, because createExec reads the executable's path.
 */
public class RaldaNorCab extends Cab {
    
    /**
     * Shared, package-scoped message lookup for this task's log text.
     */
    private static final I18nHelper itsI18nHelper = I18nHelper.getHelper(RaldaNorCab.class.getPackage().getName());
    
    private File executable;

    /**
     * Sets the executable used to build the cab file.
     */
    public void setExecutable(final File executable) {
        this.executable = executable;
        // Logged at verbose level only; executable must be non-null here, because its path is
        // read.
        log(itsI18nHelper.getString("cab.info.log", executable.getAbsolutePath()), Project.MSG_VERBOSE);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected ExecTask createExec() throws BuildException {
        // The order matters: wrap first, then set the path, so this call is the proxy's first
        // setExecutable and it fixes the chosen path.
        final ExecTask exec = new ExecTaskProxy(super.createExec());
        exec.setExecutable(executable.getAbsolutePath());
        return exec;
    }

    /**
     * Forwards to the wrapped ExecTask; only the first executable set is kept.
     */
    private static class ExecTaskProxy extends ExecTask {
        
        /**
         * The task that actually runs; the proxy itself holds only this reference and the flag.
         */
        private ExecTask delegate;
        private boolean executableSet;
        
        /**
         * Only the methods overridden below reach the delegate. Any other ExecTask method called
         * on the proxy changes the proxy's own state, which execute does not use.
         */
        ExecTaskProxy(final ExecTask execTask) {
            this.delegate = execTask;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setExecutable(final String value) {
            // Example: createExec sets the chosen path first, so a later setExecutable("other") is
            // dropped and the delegate keeps the chosen path.
            if (!executableSet) {
                delegate.setExecutable(value);
                executableSet = true;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addConfiguredRedirector(final RedirectorElement value) {
            // Forwarded unchanged, like every setter and factory below.
            delegate.addConfiguredRedirector(value);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void addEnv(final Environment.Variable value) {
            delegate.addEnv(value);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Commandline.Argument createArg() {
            // The argument is created on the delegate, so it is part of the command line that
            // actually runs.
            return delegate.createArg();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void execute() throws BuildException {
            // Runs the wrapped task with everything forwarded to it so far.
            delegate.execute();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean getResolveExecutable() {
            // Read from the delegate so that it matches the value forwarded by
            // setResolveExecutable.
            return delegate.getResolveExecutable();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setAppend(final boolean append) {
            delegate.setAppend(append);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setCommand(final Commandline cmdl) {
            delegate.setCommand(cmdl);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setDir(final File d) {
            delegate.setDir(d);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setError(final File error) {
            delegate.setError(error);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setErrorProperty(final String errorProperty) {
            delegate.setErrorProperty(errorProperty);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setFailIfExecutionFails(final boolean flag) {
            delegate.setFailIfExecutionFails(flag);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setFailonerror(final boolean fail) {
            delegate.setFailonerror(fail);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setInput(final File input) {
            delegate.setInput(input);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setInputString(final String inputString) {
            delegate.setInputString(inputString);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setLogError(final boolean logError) {
            delegate.setLogError(logError);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setNewenvironment(final boolean newenv) {
            delegate.setNewenvironment(newenv);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setOs(final String os) {
            delegate.setOs(os);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setOutput(final File out) {
            delegate.setOutput(out);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setOutputproperty(final String outputProp) {
            delegate.setOutputproperty(outputProp);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setResolveExecutable(final boolean resolveExecutable) {
            delegate.setResolveExecutable(resolveExecutable);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setResultProperty(final String resultProperty) {
            delegate.setResultProperty(resultProperty);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setSearchPath(final boolean searchPath) {
            delegate.setSearchPath(searchPath);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setSpawn(final boolean spawn) {
            delegate.setSpawn(spawn);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setTimeout(final Integer value) {
            // Both timeout overloads are forwarded, so either one reaches the delegate.
            delegate.setTimeout(value);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setTimeout(final Long value) {
            delegate.setTimeout(value);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setVMLauncher(final boolean vmLauncher) {
            delegate.setVMLauncher(vmLauncher);
        }
        
    }
    
}
