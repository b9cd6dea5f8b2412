/*
 * Builds a shell-style script that runs a service's COMMAND, then starts it as an operating-system
 * process. The constructor fixes the user and the output target once: an in-memory buffer when
 * streaming, or a temp file in the working directory otherwise. execute writes the header, a cd
 * line, the environment and the command block in that order, closes the writer, and forks the
 * command from getCommand. In streaming mode the buffered text is then piped to the process's
 * standard input. Subclasses supply the shell dialect: header, environment syntax, escaping,
 * command line and unique id.
 */
package com.raldanor.common.strategy.os;

import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.EfEnvComparator;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.timing.Traced;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public abstract class Script {

    protected static final String VAR_SEP = "=";
    protected static final String ECHO = "echo ";
    /**
     * Property key that is looked up on the service first and then globally through
     * Utils.getProperty.
     */
    protected static final String EF_MAX_VALUE_LEN = "ef.max.value.len";
    /**
     * Fallback cap, in characters, on the summed length of all environment values when deciding
     * whether to stream.
     */
    private static final String DEFAULT_MAX_VALUE_LENGTH = "16384";

    private String user;
    private final Service service;
    private StringWriter stringWriter;
    private PrintWriter printWriter;
    /**
     * Lets closeStream flush and close only once, because both execute and delete may call it.
     */
    private boolean isStreamClosed;
    private File scriptFile;
    /**
     * Set once the streaming decision is made, so streamScripts() evaluates its rules at most once
     * per instance.
     */
    private boolean streamScriptsInited;
    private boolean streamScripts;
    /**
     * -1 means the limit has not been read yet; getMaxValueLength fills it lazily and caches it.
     */
    private int maxValueLength = -1;

    /**
     * Runs from the superclass constructor via defineUser, before any subclass field initialisers,
     * so implementations must not depend on subclass instance state.
     */
    abstract boolean supportsRunOsActionAsUser();

    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }

    /**
     * The service is assigned before defineUser and createWriters because streamScripts() reads it
     * through service().
     */
    protected Script(Service service) throws IOException {
        if (service == null) {
            throw new IllegalArgumentException("The service can not be null");
        }
        this.service = service;
        defineUser(service);
        createWriters();
    }

    /**
     * For an AuthorizationService the authorizing user wins and EF_RUN_OS_ACTION_AS_USER is
     * ignored. Otherwise EF_USER is replaced by the run-as user only when the subclass supports
     * switching; if not, EF_USER stays and the refusal is logged at info level.
     */
    private void defineUser(Service service) {
        if (service instanceof AuthorizationService) {
            user = ((AuthorizationService) service).userRunningAuthorization();
        } else {
            user = service.getProperty("EF_USER");
            String runAsUser = service.getProperty("EF_RUN_OS_ACTION_AS_USER");
            if (!Utils.isVoid(runAsUser)) {
                if (supportsRunOsActionAsUser()) {
                    getLog().debug("Executing service with EF_RUN_OS_ACTION_AS_USER (" + runAsUser + ")");
                    user = runAsUser;
                } else {
                    final String message = "Cannot switch user to EF_RUN_OS_ACTION_AS_USER (" + runAsUser + ")";
                    getLog().info(message);
                }
            }
        }
    }

    private void createWriters() throws IOException {
        // This is the first streamScripts() call, so the mode is fixed by the environment present
        // at construction, and variables set later during execute cannot change it.
        if (streamScripts()) {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
        } else {
            scriptFile = createScriptFile(service());
            printWriter = new PrintWriter(new FileWriter(scriptFile));
        }
    }

    protected Service service() {
        return service;
    }

    /**
     * Returns the script text when streaming but only the absolute path of the script file in file
     * mode.
     */
    protected String getContents() {
        if (streamScripts()) {
            return stringWriter.toString();
        } else {
            return scriptFile.getAbsolutePath();
        }
    }

    /**
     * The script must be fully written before the fork: header, cd, environment, then command,
     * each separated by a blank line.
     */
    public Process execute() throws IOException {
        writeHeader(service(), printWriter);
        printWriter.println();
        File workingDir = getWorkingDir(service());
        // Runs before getEnv so the EF_SPOOLER value it exports is included in the written
        // environment.
        setScriptWorkingDir(workingDir, printWriter);
        printWriter.println();
        String[] env = getEnv(service());
        writeEnv(env, printWriter);
        printWriter.println();
        writeCommand(service(), printWriter);

        // Closing here flushes everything, so in file mode the file is complete on disk before the
        // process reads it.
        closeStream();

        String cmd[] = getCommand(service());

        return createProcess(cmd, env, workingDir);
    }

    private void closeStream() {
        if (!isStreamClosed) {
            printWriter.flush();
            printWriter.close();
            isStreamClosed = true;
        }
    }

    /**
     * Besides emitting the cd line, exports EF_SPOOLER into the service environment; a null
     * directory writes nothing.
     */
    protected void setScriptWorkingDir(File workingDir, PrintWriter printWriter) {
        if (workingDir != null) {
            printWriter.println("cd \"" + workingDir.getAbsolutePath() + "\"");
            service().setEnv("EF_SPOOLER", workingDir.getAbsolutePath());
        }
    }

    /**
     * Returns true without touching the disk in streaming mode or when no file exists; otherwise
     * it closes the writer first so the file can be removed.
     */
    public boolean delete() {
        if (!streamScripts() && scriptFile != null) {
            closeStream();
            return scriptFile.delete();
        }
        return true;
    }

    @Traced(tag = "{$name}.fork")
    protected Process createProcess(String[] cmd, String[] env, File dir) throws IOException {
        Process process;
        // The env array goes to exec only if a subclass opts in; with null the child inherits the
        // JVM environment and gets the variables only from the script text.
        if (useEnvDuringExec()) {
            process = Runtime.getRuntime().exec(cmd, env, dir);
        } else {
            process = Runtime.getRuntime().exec(cmd, null, dir);
        }
        // When streaming, the script contents are fed to the process through its standard input
        if (streamScripts()) {
            // Closing the writer in try-with-resources closes the child's stdin, which signals end
            // of input to the shell.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(),
                    Utils.getPlatformCharset()))) {
                out.write(getContents());
                out.flush();
            }
        }
        return process;
    }

    /**
     * In streaming mode, copies the buffered text into a newly created temp file.
     */
    public void writeScript() throws IOException {
        if (!streamScripts()) {
            // In file mode the script is already being written to scriptFile.
            printWriter.flush();
            return;
        }
        writeScript(createScriptFile(service()));
    }

    protected File createScriptFile(Service service) throws IOException {
        // File mode reuses the single file made at construction; in streaming mode every call
        // creates a new temp file in the working directory.
        if (scriptFile == null || streamScripts()) {
            File dir = getWorkingDir(service);
            scriptFile = File.createTempFile(getPrefix(), getSuffix(), dir);
        }
        return scriptFile;
    }

    protected String getPrefix() {
        return ".ef";
    }

    protected String getSuffix() {
        return ".tmp";
    }

    /**
     * The target must already exist as a regular file: null and non-file targets (such as
     * directories) raise IOException with different messages.
     */
    public void writeScript(File script) throws IOException {
        if (script != null && script.isFile()) {
            try (FileWriter fw = new FileWriter(script)) {
                fw.write(getContents());
                fw.flush();
            }
        } else if (script == null) {
            throw new IOException("The file to write to cannot be null");
        } else {
            throw new IOException("The file to write to cannot be a directory");
        }
    }

    protected abstract void writeHeader(Service service, PrintWriter printWriter);

    /**
     * Falls back to the temp directory when there is no spooler or the spooler reports no working
     * directory.
     */
    protected File getWorkingDir(Service service) {
        File dir = null;
        if (service.getSpooler() != null) {
            dir = service.getSpooler().getWorkingDirectory();
        }
        if (dir == null) {
            dir = Utils.getTempDir();
        }
        return dir;
    }

    /**
     * Environment properties come first, ordered by EfEnvComparator, then session settings in map
     * order, each as key=encodedValue. The array is sized for both sources.
     */
    protected String[] getEnv(Service service) {
        final Properties env = service.getEnv();
        final Map<String, SessionValue> sessionSettings;
        if (service.getUser() != null) {
            sessionSettings = service.getUser().getSessionSettings();
        } else {
            sessionSettings = Collections.emptyMap();
        }
        String[] retEnv = new String[env.size() + sessionSettings.size()];
        int index = 0;
        final TreeSet<String> orderedEnv = new TreeSet<>(new EfEnvComparator());
        orderedEnv.addAll(env.stringPropertyNames());
        for (String key : orderedEnv) {
            retEnv[index++] = key + VAR_SEP + encode(env.getProperty(key));
        }
        for (Map.Entry<String, SessionValue> entry : sessionSettings.entrySet()) {
            String val = entry.getValue().toString();
            if (val != null) {
                retEnv[index++] = entry.getKey() + VAR_SEP + encode(val);
            }
        }
        return retEnv;
    }

    /**
     * Prefixes each character that needs escaping with escapeChar(); for example, if '"' needs
     * escaping and the escape is '\\', then a"b becomes a\"b.
     */
    protected String encode(String value) {
        // Void input is returned unchanged, with no escaping applied.
        if (Utils.isVoid(value)) {
            return value;
        }
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (needsEscaping(c)) {
                result.append(escapeChar());
            }
            result.append(c);
        }
        return result.toString();
    }

    protected abstract boolean needsEscaping(char c);

    protected abstract char escapeChar();

    protected abstract void writeEnv(String[] env, PrintWriter printWriter);

    protected boolean useEnvDuringExec() {
        return false;
    }

    protected abstract String[] getCommand(Service service);

    /**
     * The id is exported as unique_id, and the optional id_START and id_END marker lines bracket
     * the command's output.
     */
    protected void writeCommand(Service service, PrintWriter printWriter) {
        final String id = getUniqueID();
        service.setEnv("unique_id", id);
        if (service.wantsStartDelimiter()) {
            writeStartDelimiters(printWriter, id);
        }
        writePreCommands(printWriter);
        printWriter.println(getSubShell(fixLF(getExecutionCommand(service))));
        // The exit code is captured immediately after the subshell so that post commands and end
        // markers cannot overwrite $?; the final exit line reuses it.
        writeGrabExitCode(printWriter);
        writePostCommands(printWriter);
        if (service.wantsEndDelimiter()) {
            writeEndDelimiters(printWriter, id);
        }
        writeExitCode(printWriter);
    }

    /**
     * For example, ls becomes (ls).
     */
    String getSubShell(String command) {
        return "(" + command + ")";
    }

    void writeGrabExitCode(PrintWriter printWriter) {
        printWriter.println("_ef_exit_code=$?");
    }

    void writeExitCode(PrintWriter printWriter) {
        printWriter.println("exit ${_ef_exit_code}");
    }

    String getExecutionCommand(Service service) {
        return service.getProperty("COMMAND");
    }

    /**
     * With id abc this writes optional stderr markers, an optional empty echo, then echo
     * abc_START.
     */
    void writeStartDelimiters(PrintWriter printWriter, String id) {
        if (canRedirectErrorMessages()) {
            printWriter.println(redirectError("\"\""));
            printWriter.println(redirectError(id + "_START" + ""));
        }
        if (canWriteEmptyEcho()) {
            printWriter.println("echo \"\"");
        }
        printWriter.println(ECHO + id + "_START");
    }

    /**
     * Mirrors the start markers in reverse order: the stdout marker comes first, then the stderr
     * markers.
     */
    void writeEndDelimiters(PrintWriter printWriter, String id) {
        if (canWriteEmptyEcho()) {
            printWriter.println("echo \"\"");
        }
        printWriter.println(ECHO + id + "_END");
        if (canRedirectErrorMessages()) {
            printWriter.println(redirectError("\"\""));
            printWriter.println(redirectError(id + "_END" + ""));
        }
    }

    boolean canRedirectErrorMessages() {
        return true;
    }

    boolean canWriteEmptyEcho() {
        return true;
    }

    String redirectError(String message) {
        return null;
    }

    abstract String getUniqueID();

    protected void writePreCommands(PrintWriter printWriter) {
        // To be overridden by subclasses in case specialized pre command scripts need to be executed
    }

    void writePostCommands(PrintWriter printWriter) {
        // To be overridden by subclasses in case specialized post command scripts need to be executed
    }

    /**
     * PATH=/bin yields PATH; with no separator, or one at position 0 such as =x, the whole string
     * is returned.
     */
    String getEnvVar(String compound) {
        if (Utils.isVoid(compound)) {
            return "";
        }
        int index = compound.indexOf(VAR_SEP);
        if (index > 0) {
            return compound.substring(0, index);
        } else {
            return compound;
        }
    }

    /**
     * Splits at the first separator, so A=b=c yields b=c; with no separator the whole string is
     * returned as the value.
     */
    String getEnvValue(String compound) {
        if (Utils.isVoid(compound)) {
            return "";
        }
        int index = compound.indexOf(VAR_SEP);
        if (index > 0) {
            return compound.substring(index + 1, compound.length());
        } else {
            return compound;
        }
    }

    /**
     * A service EF_STREAM_SCRIPTS of false disables streaming. Otherwise the global
     * Utils.streamScripts() must also be true, and the summed value length must not exceed the
     * limit. For example, values of 10000 and 7000 characters sum to 17000, which is over 16384,
     * so file mode is used.
     */
    boolean streamScripts() {
        if (!streamScriptsInited) {
            try {
                String serviceStreamScripts = service().getProperty("EF_STREAM_SCRIPTS");
                if (serviceStreamScripts != null) {
                    streamScripts = Boolean.valueOf(serviceStreamScripts);
                    if (!streamScripts) {
                        return false;
                    }
                }

                streamScripts = Utils.streamScripts();
                if (!streamScripts) {
                    return false;
                }

                int totalValueLength = 0;
                for (Object object : service().getEnv().values()) {
                    totalValueLength += object.toString().length();
                }
                streamScripts = (totalValueLength <= getMaxValueLength());
            } finally {
                // Marking the decision as made in finally also covers the early returns, so the
                // cached result is reused afterwards.
                streamScriptsInited = true;
            }
        }
        return streamScripts;
    }

    /**
     * Drops every \r and turns each \n into the platform line separator, so a\r\nb becomes a,
     * separator, b; null yields an empty string.
     */
    String fixLF(String s) {
        if (s != null) {
            StringBuffer out = new StringBuffer();
            String goodLF = System.getProperty("line.separator", "");
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '\r':
                        break;
                    case '\n':
                        out.append(goodLF);
                        break;
                    default:
                        out.append(c);
                        break;
                }
            }
            return out.toString();
        }
        return "";
    }

    protected String getUser() {
        return user;
    }

    /**
     * Resolution order is service property, then global property, then 16384; a non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    protected int getMaxValueLength() {
        if (maxValueLength == -1) {
            String valueLength = service().getProperty(EF_MAX_VALUE_LEN);
            if (Utils.isVoid(valueLength)) {
                valueLength = Utils.getProperty(EF_MAX_VALUE_LEN);
                if (Utils.isVoid(valueLength)) {
                    valueLength = DEFAULT_MAX_VALUE_LENGTH;
                }
            }
            maxValueLength = Integer.parseInt(valueLength);
        }
        return maxValueLength;
    }

}
