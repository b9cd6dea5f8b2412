package com.raldanor.common.strategy.os;

import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.io.NullInputStream;
import com.raldanor.common.io.NullOutputStream;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.windowsrpc.RpcException;
import com.raldanor.common.windowsrpc.WindowsRPC;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Strategy to create a script using Cygwin, that will be run on Windows using a
 * service wrapped by RPC.
 */
public class WindowsRPCStrategy extends
        CygwinStrategy {

    public static final String EF_USE_WINDOWSRPC = "EF_USE_WINDOWSRPC";

    private final NullProcess nullProcess;

    private final WindowsRPC windowsRPC;

    private final CacheManager cacheManager;

    private final WindowsStrategy windowsStrategy;

    /**
     * Instantiate the WindowsRPC strategy.
     * 
     * @param controlDir
     *            The control dir to use for the strategy
     * @param windowsRPC
     *            The WindowsRPC implementation used to execute the script
     * @param cacheManager
     *            The tokens cache
     */
    public WindowsRPCStrategy(String controlDir, WindowsRPC windowsRPC,
            CacheManager cacheManager) {
        super(controlDir);

        if (windowsRPC == null) {
            throw new IllegalArgumentException("Null WindowsRPC");
        }
        if (cacheManager == null) {
            throw new IllegalArgumentException("Null CacheManager");
        }

        this.windowsRPC = windowsRPC;
        this.cacheManager = cacheManager;
        this.windowsStrategy = new WindowsStrategy(controlDir);
        this.nullProcess = new NullProcess();
    }

    @Override
    protected String getSuperUser() {
        // WindowsRPC service takes care of impersonating the user.
        // Using WindowsRPC, there's no need to specify runas.cmd itself
        return "";
    }

    /**
     * @inherited.
     */
    @Override
    public String toString() {
        return "WindowsRPCStrategy";
    }

    /**
     * @inherited.
     */
    @Override
    protected Script create(Service service) throws IOException {
        return new WindowsRPCScript(service);
    }

    /**
     * Custom utility wrapper using WindowsRPC.
     */
    protected class WindowsRPCScript extends
            CygwinScript {

        /**
         * The real script that will be executed (bash, or bat)
         */
        private Script script;

        /**
         * @param service
         *            a given {@link Service}
         * @throws IOException
         *             if some I/O errors occur
         */
        protected WindowsRPCScript(Service service) throws IOException {
            super(service, false);

            // Set env variable for this process, so that a new RPCService is
            // created. This way, we can avoid the overhead for RunAs utility
            service.setEnv(EF_USE_WINDOWSRPC, "true");
        }

        @Override
        public boolean delete() {
            if (getLog().isDebugEnabled()) {
                getLog().debug("script (" + script + ")");
            }
            if (script != null) {
                // The real script's file is removed before the wrapper's own cleanup runs.
                script.delete();
            }
            return super.delete();
        }

        /**
         * Override super implementation, as we need to first build the real
         * script which will be executed, and then wrap it.
         * 
         * @see com.raldanor.common.strategy.os.Script#writeScript()
         */
        @Override
        public void writeScript() throws IOException {
            // Avoid writing any redundant script
        }

        /**
         * @inherited.
         */
        @Override
        public String toString() {
            return new StringBuilder().append("WindowsRPCScript [realScript={")
                    .append(this.script).append("}]").toString();
        }

        /**
         * Honour the wrapped script.
         */
        @Override
        protected boolean streamScripts() {
            // Before createProcess has built the real script this defaults to true; after that the
            // real script decides.
            boolean streamScripts = true;
            if (script != null) {
                streamScripts = script.streamScripts();
            }
            return streamScripts;
        }

        /**
         * Honour the wrapped script.
         */
        @Override
        protected String getContents() {
            String contents = null;
            if (script != null) {
                contents = script.getContents();
            } else {
                // Before the real script exists, the wrapper's own contents are used.
                contents = super.getContents();
            }
            return contents;
        }

        /**
         * Creates a new process the given command.
         * 
         * @param cmd
         *            the command
         * @param env
         *            the environment
         * @param dir
         *            the directory, may be null
         * @return the new process
         */
        @Override
        @Traced(tag = "{$name}.fork")
        protected Process createProcess(String[] cmd, String[] env, File dir)
                throws IOException {
            try {
                // First, create the real script
                this.script = createScript();
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "created script (" + script + ")");
                }

                //
                // Note:
                //
                // The WindowsRPC implementation (local or remote) must take care of
                // running the underlying script using the given user
                //

                // We need to make sure that the real script gets written to disk
                // before we actually send it to the RPC server (otherwise the RPC
                // server can be fast enough to pick up the command before the
                // script is ready and execute it)
                script.execute();

                // Build command to pass to RPC service
                String cmdStr = StringUtils.join(script.getCommand(service()), ' ');

                // Execute command and return resulting process
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "sending command (" + cmdStr + ") to RPC service");
                }

                // Only the exact value "http:" runs the command locally through Runtime.exec. With
                // a null environment the child inherits this JVM's environment and ignores env.
                // Any other value sends the command to the RPC service.
                String serverUrl = Utils.getProperty("ef.windows.rpc.serverurl");

                if (serverUrl.equals("http:")) {
                    return Runtime.getRuntime().exec(cmdStr, null, dir);
                } else {
                    Map<String, String> map = windowsRPC.execute(getUsername(service()),
                            cmdStr, createEnvironment(env));

                    // Takes care of updating the role account token of the service,
                    // that is possibly selected by EF at run time
                    saveToken(service().getSpooler(), service()
                            .getProperty("EF_USER"));

                    // Wrap streams returned by the WindowsRPC service into a Process
                    return wrapStreams(map);
                }
            } catch (RpcException re) {
                getLog().error("Exception executing RPC call", re);
                // Only the message is carried over and the cause is not chained, so the full stack
                // trace is only in the log line above.
                throw new IOException(re.getMessage());
            }
        }

        private Script createScript() throws IOException {
            Script script = null;
            // Set on the service before the real script is built, so the real script is never
            // streamed.
            service().setEnv("EF_STREAM_SCRIPTS", "false");
            String commandType = service().getProperty("COMMAND_TYPE");
            // Only "bat" selects the batch script; "sh", a null COMMAND_TYPE and any other value
            // all give the bash script.
            if ("sh".equals(commandType)) {
                script = new WindowsRPCBashScript(service());
            } else if ("bat".equals(commandType)) {
                // NOTE: inject WindowsStrategy, to avoid to create a new
                // instance for every call to createScript
                script = new WindowsRPCBatchScript(windowsStrategy, service());
            } else {
                // The sh command is the default one
                script = new WindowsRPCBashScript(service());
            }
            return script;
        }

        /**
         * A cache entry under "EfSU." plus EF_USER only means no spooler lookup is needed. Its
         * value is not used here, so EF_USER is sent unchanged. Without a cache entry, the spooler
         * attribute replaces EF_USER when the spooler has one.
         */
        private String getUsername(Service service) {
            String username = service.getProperty("EF_USER");
            Cache cache = cacheManager.get();
            if (cache != null) {
                // search for the token of this user in the cache
                Object cachedToken = cache.get("EfSU."
                        + username);

                // If the token is null, then we have to load it from the
                // spooler
                if (cachedToken == null) {
                    username = getUsername(service.getSpooler(), username);
                }
            } else {
                // The cache is not defined, we always have to load the
                // token from the spooler
                username = getUsername(service.getSpooler(), username);
            }
            return username;
        }

        private String getUsername(Spooler spooler, String username) {
            if (spooler != null) {
                String value = (String) spooler
                        .getAttribute("EfSU." + username);
                if (value != null) {
                    username = value;
                }
            }
            return username;
        }

        /**
         * Copies the cached entry into the spooler under the same "EfSU." key, so a later
         * getUsername that finds no cache can still resolve it from the spooler. This runs only
         * after windowsRPC.execute returned without throwing.
         */
        private void saveToken(Spooler spooler, String username) {
            if (spooler != null) {
                Cache cache = cacheManager.get();
                if (cache != null) {
                    // search for the token of this user in the cache
                    String cachedToken = (String) cache.get("EfSU."
                            + username);
                    if (cachedToken != null) {
                        spooler.setAttribute("EfSU."
                                + username, cachedToken);
                    }
                }
            }
        }

        /**
         * Each entry must contain '=' and is split at the first one, so "PATH=a=b" becomes key
         * "PATH" and value "a=b". An entry without '=' makes substring throw, and a null array
         * throws before any entry is read.
         */
        private Map<String, String> createEnvironment(String[] env) {
            Map<String, String> cmdEnv = new HashMap<String, String>();
            for (String e : env) {
                int eq = e.indexOf("=");
                cmdEnv.put(e.substring(0, eq), e.substring(eq + 1, e.length()));
            }
            return cmdEnv;
        }

        private Process wrapStreams(Map<String, String> streams) {
            return new WindowsRPCProcess(streams);
        }
    }

    protected class WindowsRPCBashScript extends
            CygwinScript {

        /**
         * @param service
         *            The service for which to create the script
         * @throws IOException
         *             If an I/O error occurs
         */
        protected WindowsRPCBashScript(Service service) throws IOException {
            super(service, false);
        }

        /**
         * @inherited.
         */
        @Override
        protected Process createProcess(String[] cmd, String[] env, File dir)
                throws IOException {

            // NOTE: to disable execution of the script on the local
            // file system - used on the testing environment
            boolean isTesting = Utils
                    .isTrue((String) service()
                            .getAttribute(
                                    "TestWindowsRPCStrategy.isTesting"));
            // When the testing attribute is "true", no permissions are changed at all and only the
            // null process is returned.
            if (!isTesting) {
                // Grant EF process write permissions on the output dir
                if (areSameDirectories(
                        service().getSpooler(),
                        dir)) {
                    // Rights for the output dir must be granted on the
                    // spooler directories only
                    chmod(dir.getAbsolutePath(), "750");

                    service().setAttribute("OWNERSHIP_CHANGED", "true");

                }

                // Make sure this script is executable
                chmod(getContents(), "500");
            }
            // Anyway, the process that runs the script is simply
            // the RPC service, which is running EF process
            return nullProcess;
        }

        @Override
        protected String escape(String arg) {
            // This method should never be used for 'sh' commands running on
            // Windows with WindowsRPC...
            String ret = "";
            // A void argument becomes the empty string. Otherwise "C:\x" becomes "`winpath2unix
            // C:\x`", to be expanded by the shell on the Windows side.
            if (!Utils.isVoid(arg)) {
                ret = new StringBuilder().append("`").append("winpath2unix ").append(arg)
                        .append("`").toString();
            }
            return ret;
        }

        /**
         * Removes '`' from the list of unsafe characters to be fixed, since
         * it is used to wrap the escaped paths.
         */
        @Override
        protected String unsafeCharacters() {
            // Removes only the first backquote, so "$`;" becomes "$;". If the parent list has no
            // backquote it is returned as is.
            String unsafeCharacters = super.unsafeCharacters();
            int idx = unsafeCharacters.indexOf('`');
            if (idx >= 0) {
                unsafeCharacters = unsafeCharacters.substring(0, idx)
                        + unsafeCharacters.substring(idx + 1,
                                unsafeCharacters.length());
            }
            return unsafeCharacters;
        }

        @Override
        protected String[] getCommand(Service service) {
            //
            // For 'sh' command on Windows, we do required that WindowsRPC
            // service takes care of running the script with the correct
            // user (i.e. it must correctly take care of userdomain=domain,
            // quotes, etc.. if given)
            //
            String contents = fix(getContents());
            // The fixed contents are passed to ksh as one argument wrapped in double quotes, and
            // the whole array is later joined into a single command string.
            return new String[] {
                    "posix",
                    "/u",
                    "/c",
                    "/bin/ksh",
                    "-l",
                    "-c",
                    new StringBuilder().append("\"").append(contents)
                            .append("\"").toString()
            };
        }

        /**
         * The mode argument is not part of the command. It always grants full control to
         * Administrators, SYSTEM and getUser(), recursively (/t) and continuing past errors (/c).
         * The piped "Y" answers the cacls confirmation prompt and the output goes to NUL.
         */
        @Override
        protected String getChmod(String mode, String script) {
            return new StringBuilder().append("cmd /C").append(" \"")
                            .append("Echo Y|").append(" cacls ")
                            .append(script).append(" ").append("/t").append(" ").append("/c")
                            .append(" ").append("/g")
                            .append(" ").append("Administrators:f")
                            .append(" ").append("\"NT AUTHORITY\\SYSTEM:F\" ").append(getUser()).append(":F")
                            .append(" >NUL")
                            .append("\"").toString();
        }

        /**
         * @inherited.
         */
        @Override
        public String toString() {
            return "WindowsRPCBashScript";
        }
    }

    protected class WindowsRPCBatchScript extends
            WindowsStrategy.BatchScript {

        /**
         * @param service
         *            The service for which to create the script
         * @throws IOException
         *             If an I/O error occurs
         */
        protected WindowsRPCBatchScript(WindowsStrategy windowsStrategy,
                Service service) throws IOException {
            // Bound to the shared WindowsStrategy instance passed in, so the batch script uses
            // that strategy's control dir and unique ids.
            windowsStrategy.super(service);
        }

        /**
         * @inherited.
         */
        @Override
        protected Process createProcess(String[] cmd, String[] env, File dir)
                throws IOException {
            // ===================================================
            // NOTE: read this carefully in order to fix problems
            // ===================================================

            //
            // Passing cmd, env and dir makes no sense, because
            // the underlying service that can run .bat files
            // is not reachable (if we use WindowsRPCStrategy for
            // a service with any .bat script associated to it,
            // then that script will be run locally ignoring
            // EF_SERVICE_HOST which might be set and pointing
            // to the real machine where the service is reachable)
            //

            // If execution with job submission, we submit the wrapped
            // executable, so we don't have to worry about setting any
            // environment or creating any process here
            return nullProcess;
        }

        /**
         * @inherited.
         */
        @Override
        protected boolean streamScripts() {
            // With WindowsRPCStrategy, batch scripts should
            // not be streamed (neither to local, nor to remote machine)
            return false;
        }

        /**
         * @inherited.
         */
        @Override
        public String toString() {
            return "WindowsRPCBatchScript";
        }
    }

    /**
     * Dummy process that doesn't have streams nor exit values.
     */
    private static class NullProcess extends
            Process {

        private NullProcess() {
            // Nothing to do
        }

        /**
         * @inherited.
         */
        @Override
        public void destroy() {
            // Nothing to do
        }

        /**
         * @inherited.
         */
        @Override
        public int exitValue() {
            return 0;
        }

        /**
         * @inherited.
         */
        @Override
        public InputStream getErrorStream() {
            return NullInputStream.sharedInstance();
        }

        /**
         * @inherited.
         */
        @Override
        public InputStream getInputStream() {
            return NullInputStream.sharedInstance();
        }

        /**
         * @inherited.
         */
        @Override
        public OutputStream getOutputStream() {
            return NullOutputStream.sharedInstance();
        }

        /**
         * @inherited.
         */
        @Override
        public int waitFor() throws InterruptedException {
            return 0;
        }
    }
}
