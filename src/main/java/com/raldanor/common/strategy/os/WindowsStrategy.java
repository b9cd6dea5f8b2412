package com.raldanor.common.strategy.os;

import com.raldanor.common.service.Service;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Utility to create a Windows batch script
 */
public class WindowsStrategy extends
        OperatingSystemStrategy {

    /**
     * @param controlDir
     *            The control dir to use for the strategy
     */
    public WindowsStrategy(String controlDir) {
        super(controlDir);
    }

    @Override
    protected String getSuperUser() {
        return "Administrator";
    }

    @Override
    protected Script create(Service service) throws IOException {
        return new BatchScript(service);
    }

    protected class BatchScript extends
            Script {

        protected static final String HEADER = "@echo off";
        protected static final String SET = "set ";

        /**
         * Each of these characters is special to cmd.exe and is escaped with the caret from
         * escapeChar().
         */
        private static final String UNSAFE_CHARACTERS = "<>|&^";

        /**
         * 
         * @param service
         *            a {@link Service}
         * @throws IOException
         *             if some I/O errors occur
         */
        protected BatchScript(Service service) throws IOException {
            super(service);
        }

        @Override
        public String toString() {
            return "BatchScript";
        }

        @Override
        protected void writeHeader(Service service, PrintWriter out) {
            out.println(HEADER);
        }

        @Override
        protected boolean needsEscaping(char ch) {
            if (UNSAFE_CHARACTERS.indexOf(ch) >= 0) {
                return true;
            }
            return false;
        }

        @Override
        protected char escapeChar() {
            return '^';
        }

        @Override
        protected void writeEnv(String[] env, PrintWriter out) {
            // Rewrite paths if exist: at the beginning they are created
            // with forward slashes, and at the end after normalization they
            // have become with backslashes.
            for (String var : env) {
                out.println(SET + getEnvVar(var) + "=" + fixPathValue(getEnvValue(var)));
            }
        }

        /**
         * Applies to every environment value, not only paths. Any value naming an existing file or
         * directory, even a relative one like ".", is rewritten as an absolute path. A void value
         * gives "", so the line becomes "set NAME=".
         */
        private String fixPathValue(String value) {
            if (Utils.isVoid(value)) {
                return "";
            }
            File dir = new File(value);
            if (!dir.exists()) {
                // Do not attempt to fix path values if the directory
                // doesn't exist (this could happen in development environment).
                // For example: the file .engine has some work_dir value to some
                // absolute path which is not specified on the current
                // .control/.eng-files
                return value;
            }
            // The canonical form resolves "." and ".." and uses backslashes. If it cannot be
            // computed, the absolute path is used instead, which may still contain them.
            try {
                dir = dir.getCanonicalFile();
            } catch (IOException e) {
                // this should never happen... but in case
                // we use the absolute path instead
                if (getLog().isDebugEnabled()) {
                    getLog().debug("could not use canonical path", e);
                }
                dir = dir.getAbsoluteFile();
            }
            return dir.getAbsolutePath();
        }

        @Override
        protected String getUniqueID() {
            // Delegates to the enclosing strategy, so every batch script created by the same
            // strategy draws ids from the same source.
            return WindowsStrategy.this.getUniqueID();
        }

        @Override
        boolean streamScripts() {
            // cmd /C runs only the first line of a text, so the script is always written to a
            // file, whose path getContents gives
            return false;
        }

        @Override
        protected String[] getCommand(Service service) {
            // The script file is handed to cmd /C as one argument.
            return new String[] {
                    "cmd",
                    "/C",
                    getContents()
            };
        }

        @Override
        protected String getSuffix() {
            return ".bat";
        }

        @Override
        protected boolean canWriteEmptyEcho() {
            return false;
        }

        @Override
        protected boolean canRedirectErrorMessages() {
            return false;
        }

        @Override
        protected String getSubShell(String cmd) {
            // NOTE: we don't need to invoke cmd (it's safe to
            // execute the bat file as it is, the underlying bash gets invoked
            // automatically
            return cmd;
        }

        /**
         * Left empty on purpose; a batch script never writes code to grab the exit status.
         */
        @Override
        protected void writeGrabExitCode(PrintWriter out) {
            // Not allowed because with status redirection you cannot close the
            // stream of errors and outputs and the server doesn't detect of
            // the end
        }

        /**
         * Left empty, so no explicit exit line is written and the batch file ends with the status
         * of its last command.
         */
        @Override
        protected void writeExitCode(PrintWriter out) {
            // Uses the same exit code of the spooled script.

        }

        @Override
        boolean supportsRunOsActionAsUser() {
            return false;
        }

    }
}
