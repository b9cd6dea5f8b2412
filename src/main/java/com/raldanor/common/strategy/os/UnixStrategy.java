/*
 * Builds and launches Unix shell scripts for services, choosing a Bourne or C shell variant and,
 * when the JVM runs as the super-user, a variant that switches to the service's user through su.
 * create picks the script class from the service's COMMAND_TYPE property and from
 * isSuperUserRunningJVM. Each script class overrides the Script hooks for header, suffix,
 * environment lines, escaping and command array. Before the process starts, createProcess sets
 * permissions on the script file and on the spooler working directory, and the super-user variants
 * also change their owner. The constructor runs the id program once to set JVMusernameIsValid.
 */
package com.raldanor.common.strategy.os;

import com.raldanor.common.service.Service;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class UnixStrategy extends OperatingSystemStrategy {
    // ///////////////////////////////////////////////////////////////////////
    private static final String EF_SOURCE_USER_PROFILE = "ef.source.user.profile";

    private static final String DEFAULT_EF_SOURCE_USER_PROFILE = "true";

    /**
     * Property holding extra su arguments, split into tokens by Utils.tokens and placed between
     * the su path and the user name.
     */
    private static final String EF_SWITCH_USER_PARAMS = "ef.switch.user.params";

    /**
     * The super-user getCommand methods compare the configured parameters with this default to
     * decide whether the parameters may be dropped.
     */
    static final String DEFAULT_EF_SWITCH_USER_PARAMS = "-";

    // ///////////////////////////////////////////////////////////////////////
    private static final String EF_SU_COMMAND;

    /**
     * Service attribute that overrides the global sourceUserProfile setting for one service; its
     * string value is passed to Utils.isTrue.
     */
    public static final String SU_PROFILE_FLAG = "SU_PROFILE";

    protected class BashScript extends Script {
        /**
         * Characters that keep a special meaning inside sh double quotes (backquote, double quote,
         * backslash, dollar); needsEscaping reports exactly these, and escapeChar supplies the
         * backslash.
         */
        private static final String UNSAFE_CHARACTERS = "`\"\\$";

        protected static final String EXPORT = "export ";

        /**
         * Octal mode giving the owner read and execute and giving group and others nothing;
         * createProcess applies it to the script before running it.
         */
        protected static final String READ_EXEC = "500";
        static final String PROFILE_CHANGE_OWNERSHIP = "ChangeOwner";
        static final String PROFILE_CHANGE_MODE = "ChangeMode";

        protected BashScript(Service s) throws IOException {
            super(s);
        }

        private static final String HEADER = "#!/bin/sh";

        @Override
        public String toString() {
            return "BashScript";
        }

        @Override
        protected String getSuffix() {
            return ".sh";
        }

        @Override
        protected void writeHeader(Service s, PrintWriter out) {
            out.println(HEADER);
        }

        @Override
        protected boolean needsEscaping(char c) {
            boolean ret = false;

            if (unsafeCharacters().indexOf(c) >= 0) {
                ret = true;
            }

            return ret;
        }

        /**
         * Overridable hook for the escape set; CshScript keeps this set and instead widens
         * needsEscaping with the newline.
         */
        protected String unsafeCharacters() {
            return UNSAFE_CHARACTERS;
        }

        @Override
        protected char escapeChar() {
            return '\\';
        }

        @Override
        protected void writeEnv(String[] env, PrintWriter out) {
            // Each entry yields two lines, for example FOO="bar" followed by export FOO. Names
            // starting with a digit are skipped with a warning because sh does not accept them as
            // identifiers.
            for (final String element : env) {
                final char ch = getEnvVar(element).charAt(0);

                if (Character.isDigit(ch)) {
                    getLog().warn(
                            "The variable ("
                                    + getEnvVar(element)
                                    + ") was skipped since it starts with a number");
                } else {
                    out.println(getEnvVar(element) + "=\"" + getEnvValue(element) + "\"");
                    out.println(EXPORT + getEnvVar(element));
                }
            }
        }

        @Override
        protected String getUniqueID() {
            // Delegates to the enclosing strategy, so every script it creates reports the
            // strategy's ID.
            return UnixStrategy.this.getUniqueID();
        }

        @Override
        protected Process createProcess(String[] command, String[] env, File dir)
                throws IOException {
            // In file mode getContents is used as the script's path, both here and in getCommand.
            // In streaming mode the command is the bare shell, so there is no file to chmod.
            if (!streamScripts()) {
                chmod(getContents(), READ_EXEC);
            }

            // Only the spooler's working directory gets mode 750, with full access for the owner
            // and read and execute for the group. Any non-null AVOID_CHMOD attribute suppresses
            // this step.
            if (areSameDirectories(service().getSpooler(), dir)) {
                final Object avoidChmod = service().getAttribute("AVOID_CHMOD");

                if (avoidChmod == null) {
                    chmod(dir.getAbsolutePath(), "750");
                }
            }

            return super.createProcess(command, env, dir);
        }

        /**
         * Compares with File.equals, which compares the path names rather than resolving them, so
         * a relative and an absolute path to the same directory do not match. A null spooler gives
         * false.
         */
        boolean areSameDirectories(Spooler spooler, File target) {
            if (spooler != null) {
                if (target.equals(spooler.getWorkingDirectory())) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected String[] getCommand(Service s) {
            final String ret[];

            // Streaming gives ["/bin/sh"]; file mode gives ["/bin/sh", "-c", path].
            if (streamScripts()) {
                ret = new String[] { "/bin/sh" };
            } else {
                ret = new String[] { "/bin/sh", "-c", getContents() };
            }

            return ret;
        }

        @Override
        protected String redirectError(String error) {
            // Produces a shell line that echoes the message to standard error.
            return "1>&2 echo " + error + "";
        }

        @Override
        boolean supportsRunOsActionAsUser() {
            // This variant never switches user, so actions cannot run as another user.
            return false;
        }

        @Traced
        protected boolean chmod(String file, String mode) throws IOException {
            final String cmd = getChmod(mode, file);

            getLog().debug(cmd);

            final Process process = Runtime.getRuntime().exec(cmd);
            int status = -1;

            try {
                status = process.waitFor();
            } catch (final InterruptedException ex) {
                //
                // MUST be ignored
                //
            } finally {
                process.destroy();
            }

            return (status == 0);
        }

        String getChmod(String mode, String filename) {
            return "chmod " + mode + " " + filename;
        }

        @Traced
        protected boolean chown(String file, String uname) throws IOException {
            boolean ret = false;

            if (isSuperUserRunningJVM()) {
                final String cmd = getChown(uname, file);
                final Process process = Runtime.getRuntime().exec(cmd);

                int status = -1;

                try {
                    status = process.waitFor();
                } catch (final InterruptedException ex) {
                    getLog()
                            .error(
                                    "Request thread waiting for command ("
                                            + cmd
                                            + ") has been interrupted.");
                } finally {
                    process.destroy();
                }

                ret = (status == 0);

                if (ret) {
                    getLog().debug(
                            "Command (" + cmd + ") exit code (" + status + ")");
                } else {
                    getLog().error(
                            "Command (" + cmd + ") failed, exit code (" + status + ")");
                }
            } else {
                getLog().warn("called chown while I'm not super-user");
            }

            return ret;
        }

        String getChown(String username, String filename) {
            // The -R flag recurses into directories and -h changes symbolic links themselves. For
            // example, user svc and file /spool/x give "chown -h -R svc /spool/x".
            return "chown -h -R " + username + " " + filename;
        }
    }

    protected static final String CSH = "csh";
    protected static final String SH = "sh";

    /**
     * Used by create when the service has no COMMAND_TYPE.
     */
    protected static final String DEFAULT_SCRIPT = SH;

    private static final String ROOT = "root";

    private static final String USR_BIN_ID = "/usr/bin/id";

    private static final String BIN_ID = "/bin/id";

    @Override
    protected String getSuperUser() {
        return ROOT;
    }

    static {
        // Resolves EF_SU_COMMAND once per class load: an os.name containing "mac", in any case,
        // selects /usr/bin/su, and any other name selects /bin/su.
        final Properties sysProp = System.getProperties();
        final String os_name = sysProp.getProperty("os.name");

        if (os_name.toLowerCase().indexOf("mac") >= 0) {
            EF_SU_COMMAND = "/usr/bin/su";
        } else {
            EF_SU_COMMAND = "/bin/su";
        }

    }

    String[] suCommand(String user, String command) {
        // Uses the configured parameters, split into tokens.
        return suCommand(Utils.tokens(switchUserParams()), user, command);
    }

    String[] suCommand(String[] params, String user, String command) {
        // ////////////////////////////////////////////////////////////////////////////////////
        final int nParams = (params == null ? 0 : params.length);

        // An empty user or command yields an empty array instead of a command.
        if (Utils.isVoid(user) || Utils.isVoid(command)) {
            return new String[0];
        } else {
            // The layout is the su path, then the parameters, then the user, "-c" and the command.
            // For example, params ["-"], user svc and command /bin/sh give [su, "-", "svc", "-c",
            // "/bin/sh"], of length 1 + 1 + 3 = 5.
            final String sucmd[] = new String[1 + nParams + 3];

            sucmd[0] = EF_SU_COMMAND;

            for (int i = 0; i < nParams; ++i) {
                sucmd[1 + i] = params[i];
            }

            sucmd[sucmd.length - 3] = user;
            sucmd[sucmd.length - 2] = "-c";
            sucmd[sucmd.length - 1] = command;

            if (getLog().isDebugEnabled()) {
                getLog().debug("running command (" + StringUtils.join(sucmd, " ") + ")");
            }

            return sucmd;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    public class RootBashScript extends BashScript {
        /**
         * Chosen by create when the JVM runs as the super-user; it runs the Bourne script through
         * su as the service's user.
         */
        protected RootBashScript(Service s) throws IOException {
            super(s);
        }

        @Override
        public String toString() {
            return super.toString() + "(root)";
        }

        @Override
        public Process execute() throws IOException {
            // Refuses a service with no user, or one whose user is the super-user. In both cases
            // createAgentProcess returns a process that carries the message instead of running the
            // script.
            if (Utils.isVoid(getUser())) {
                return createAgentProcess(service(),
                        "No user defined, cannot execute service");
            } else if (getUser().equals(getSuperUser())) {
                return createAgentProcess(service(),
                        "Super-user cannot execute services");
            }

            return super.execute();
        }

        @Override
        protected String[] getCommand(Service s) {
            final String ret[];
            // Starts from the global setting, which the service's SU_PROFILE_FLAG attribute can
            // override.
            boolean sourceUserProfile = sourceUserProfile();

            if (s.hasAttribute(SU_PROFILE_FLAG)) {
                final String supProfile = (String) s.getAttribute(SU_PROFILE_FLAG);

                sourceUserProfile = Utils.isTrue(supProfile);
            }

            getLog().debug("Source user profile (" + sourceUserProfile + ")");

            if (streamScripts()) {
                // Parameters are dropped only when profile sourcing is off and they are still the
                // default "-"; customised parameters are always kept. For example, sourcing off
                // with "-" gives [su, user, "-c", "/bin/sh"], while sourcing on gives [su, "-",
                // user, "-c", "/bin/sh"].
                if (!sourceUserProfile
                        && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
                    ret = suCommand(null, getUser(), "/bin/sh");
                } else {
                    ret = suCommand(getUser(), "/bin/sh");
                }
            } else {
                if (!sourceUserProfile
                        && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
                    ret = suCommand(null, getUser(), getContents());
                } else {
                    ret = suCommand(getUser(), getContents());
                }
            }

            return ret;
        }

        @Override
        protected Process createProcess(String[] command, String[] env, File dir)
                throws IOException {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "running Script service as user (" + getUser() + ")");
            }

            //
            // change the ownership only of the spooler directory
            //
            if (areSameDirectories(service().getSpooler(), dir)) {
                // Any non-null AVOID_CHANGE_OWNERSHIP attribute skips the chown. A successful
                // chown records OWNERSHIP_CHANGED as "true" on the service.
                final Object avoidChownership = service().getAttribute(
                        "AVOID_CHANGE_OWNERSHIP");

                if (avoidChownership == null) {
                    if (chown(dir.getAbsolutePath(), getUser())) {
                        service().setAttribute("OWNERSHIP_CHANGED",
                                "true");

                        getLog().debug(
                                "Ownership of dir ("
                                        + dir.getAbsolutePath()
                                        + ") changed"
                                        + " to user ("
                                        + getUser() + ")");
                    } else {
                        getLog().error(
                                "Ownership of dir ("
                                        + dir.getAbsolutePath()
                                        + ") has not been changed"
                                        + " to user ("
                                        + getUser()
                                        + "). Dir exists? ("
                                        + new File(dir.getAbsolutePath()).exists()
                                        + ")");
                    }
                }
            }

            if (!streamScripts()) {
                // The chown runs before super.createProcess applies modes 500 and 750, so those
                // owner-only permissions end up belonging to the service user. The chown result is
                // not checked here.
                chown(getContents(), getUser());
            }

            return super.createProcess(command, env, dir);
        }

        @Override
        protected boolean useEnvDuringExec() {
            return true;
        }

        @Override
        boolean supportsRunOsActionAsUser() {
            // This variant runs through su, so actions can run as the service user.
            return true;
        }
    }

    // ///////////////////////// CshScript ///////////////////////////////////////////
    protected class CshScript extends BashScript {
        /**
         * csh sets and exports a variable in one command, so each entry needs only one line.
         */
        protected static final String SETENV = "setenv ";

        private static final String HEADER = "#!/bin/csh";

        /**
         * csh rejects a raw newline inside a quoted string, so the newline joins the sh escape
         * set.
         */
        private static final char NEWLINE = '\n';

        protected CshScript(Service s) throws IOException {
            super(s);
        }

        @Override
        public String toString() {
            return "CshScript";
        }

        @Override
        protected String getSuffix() {
            return ".csh";
        }

        @Override
        protected boolean needsEscaping(char c) {
            boolean ret = super.needsEscaping(c);

            if (!ret) {
                ret = (c == NEWLINE);
            }

            return ret;
        }

        @Override
        protected void writeHeader(Service s, PrintWriter out) {
            out.println(HEADER);
        }

        @Override
        protected void writeEnv(String[] env, PrintWriter out) {
            // Writes one line per entry, for example setenv FOO "bar". Unlike the Bourne variant,
            // names starting with a digit are not skipped here.
            for (final String element : env) {
                out.println(SETENV + getEnvVar(element) + " \""
                        + getEnvValue(element) + "\"");
            }
        }

        @Override
        protected String[] getCommand(Service s) {
            final String ret[];

            // Same selection as the Bourne variant, but with /bin/csh.
            if (streamScripts()) {
                ret = new String[] { "/bin/csh" };
            } else {
                ret = new String[] { "/bin/csh", "-c", getContents() };
            }

            return ret;
        }

        @Override
        protected String redirectError(String error) {
            // csh has no 1>&2 syntax, so the message is echoed to standard error by a /bin/sh
            // subshell.
            return "( /bin/sh -c \"1>&2 echo " + error + "\" )";
        }
    }

    protected class RootCshScript extends CshScript {
        /**
         * The C shell counterpart of RootBashScript; its toString appends "[root]" where the
         * Bourne variant appends "(root)".
         */
        protected RootCshScript(Service s) throws IOException {
            super(s);
        }

        @Override
        public String toString() {
            return super.toString() + "[root]";
        }

        @Override
        public Process execute() throws IOException {
            // Applies the same refusal rules as RootBashScript.execute.
            if (Utils.isVoid(getUser())) {
                return createAgentProcess(service(),
                        "No user defined, cannot execute service");
            } else if (getUser().equals(getSuperUser())) {
                return createAgentProcess(service(),
                        "Super-user cannot execute services");
            }

            return super.execute();
        }

        @Override
        protected String[] getCommand(Service s) {
            final String ret[];
            boolean sourceUserProfile = sourceUserProfile();

            if (s.hasAttribute(SU_PROFILE_FLAG)) {
                final String supProfile = (String) s.getAttribute(SU_PROFILE_FLAG);

                sourceUserProfile = Utils.isTrue(supProfile);
            }

            getLog().debug("Source user profile (" + sourceUserProfile + ")");

            if (streamScripts()) {
                // Same parameter-dropping rule as RootBashScript.getCommand, with /bin/csh as the
                // streamed shell.
                if (!sourceUserProfile
                        && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
                    ret = suCommand(null, getUser(), "/bin/csh");
                } else {
                    ret = suCommand(getUser(), "/bin/csh");
                }
            } else {
                if (!sourceUserProfile
                        && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
                    ret = suCommand(null, getUser(), getContents());
                } else {
                    ret = suCommand(getUser(), getContents());
                }
            }

            return ret;
        }

        @Override
        protected Process createProcess(String[] command, String[] env, File dir)
                throws IOException {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "running Script service as user (" + getUser() + ")");
            }

            //
            // change the ownership only of the spooler directory
            //
            if (areSameDirectories(service().getSpooler(), dir)) {
                // Any non-null AVOID_CHANGE_OWNERSHIP attribute skips the chown; success records
                // OWNERSHIP_CHANGED as "true".
                final Object avoidChownership = service().getAttribute(
                        "AVOID_CHANGE_OWNERSHIP");

                if (avoidChownership == null) {
                    if (chown(dir.getAbsolutePath(), getUser())) {
                        service().setAttribute("OWNERSHIP_CHANGED",
                                "true");

                        getLog().debug(
                                "Ownership of dir ("
                                        + dir.getAbsolutePath()
                                        + ") changed"
                                        + " to user ("
                                        + getUser() + ")");
                    } else {
                        getLog().error(
                                "Ownership of dir ("
                                        + dir.getAbsolutePath()
                                        + ") has not been changed"
                                        + " to user ("
                                        + getUser()
                                        + "). Dir exists? ("
                                        + new File(dir.getAbsolutePath()).exists()
                                        + ")");
                    }
                }
            }

            if (!streamScripts()) {
                // As in the Bourne variant, the chown precedes the chmod calls made in
                // super.createProcess.
                chown(getContents(), getUser());
            }

            return super.createProcess(command, env, dir);
        }

        @Override
        protected boolean useEnvDuringExec() {
            return true;
        }
    }

    public UnixStrategy(String prefix) {
        super(prefix);

        // Runs id with JVM_OWNER as its argument. Exit status 0 sets JVMusernameIsValid to true,
        // and any other status or any exception sets it to false. When runIdCommand is false, the
        // field is left untouched.
        if (runIdCommand()) {
            Process p = null;
            try {
                //
                // look for the id program in the usual places, otherwise rely on the PATH
                //
                String idPath = "";
                // Searches /usr/bin/id first, then /bin/id, and otherwise falls back to the bare
                // name "id", resolved through the PATH.
                File idProgram = new File(USR_BIN_ID);

                if (idProgram.exists()) {
                    idPath = idProgram.getAbsolutePath();
                } else {
                    idProgram = new File(BIN_ID);

                    if (idProgram.exists()) {
                        idPath = idProgram.getAbsolutePath();
                    } else {
                        idPath = "id";
                    }
                }

                p = Runtime.getRuntime().exec(idPath + " " + AbstractServiceStrategy.JVM_OWNER);

                // Closing the child's stdin gives it an immediate end of input before the wait.
                closeSTDIN(p);

                handleStatus(p.waitFor());
            } catch (final Exception ex) {
                ex.printStackTrace();

                JVMusernameIsValid = false;
            } finally {
                if (p != null) {
                    p.destroy();
                }
            }

        } // else no problem at all
    }

    /**
     * Strategy is not able to execute the id command on Windows when EF_USE_CYGWIN is not set
     *
     * @return true | false
     */
    private static boolean runIdCommand() {
        // Returns false only on Windows when EF_USE_CYGWIN is not true.
        if (!(Utils.isTrue(Utils.getProperty("EF_USE_CYGWIN"))) && Utils.isWindows()) {
            return false;
        } else {
            return true;
        }
    }

    private void handleStatus(int status) {
        if (status == 0) {
            JVMusernameIsValid = true;
        } else {
            JVMusernameIsValid = false;
        }
    }

    private static void closeSTDIN(Process p) {
        if (p.getOutputStream() != null) {
            try {
                p.getOutputStream().close();
            } catch (final IOException iOException) {
                //
                // do nothing
                //
            }
        }
    }

    @Override
    public String toString() {
        return "UnixStrategy";
    }

    @Override
    protected Script create(Service s) throws IOException {
        // An empty COMMAND_TYPE or "sh" selects the Bourne variant, "csh" selects the C shell
        // variant, and any other value also falls back to the Bourne variant. In each case the
        // super-user selects the Root subclass.
        String type = s.getProperty("COMMAND_TYPE");

        if (Utils.isVoid(type)) {
            type = UnixStrategy.DEFAULT_SCRIPT;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("type of script (" + type + ")");
        }

        if (type.equals(UnixStrategy.SH)) {
            if (isSuperUserRunningJVM()) {
                return new RootBashScript(s);
            } else {
                return new BashScript(s);
            }
        } else if (type.equals(UnixStrategy.CSH)) {
            if (isSuperUserRunningJVM()) {
                return new RootCshScript(s);
            } else {
                return new CshScript(s);
            }
        } else {
            if (isSuperUserRunningJVM()) {
                return new RootBashScript(s);
            } else {
                return new BashScript(s);
            }
        }
    }

    boolean sourceUserProfile() {
        // Defaults to "true" when the property is unset.
        return Utils.isTrue(Utils.getProperty(EF_SOURCE_USER_PROFILE,
                DEFAULT_EF_SOURCE_USER_PROFILE));
    }

    String switchUserParams() {
        // The value is trimmed, so " - " still equals the default "-" in the getCommand
        // comparisons.
        return StringUtils.trim(Utils.getProperty(EF_SWITCH_USER_PARAMS,
                DEFAULT_EF_SWITCH_USER_PARAMS));
    }
}
