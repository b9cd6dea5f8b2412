/*
 * Wraps a session-type spooler and keeps all session state as metadata on that spooler, including
 * status, type, hook outcomes, warnings and credential flags, so every wrapper built over the same
 * spooler sees the same state. Subclasses supply submission, closing, log and screenshot retrieval
 * and the service lookups. This base class runs those services on the session and impersonates the
 * owner when the current user is someone else. Status transitions drive cleanup, the closing hook,
 * TTL changes and audit entries. Credential updates go through the remote and a persistent
 * scheduler trigger whose id is built from the owner and the session name.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.remotes.Remote;
import com.ef.interactive.utils.AuditLog;
import com.ef.interactive.utils.Configuration;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerBuilder;
import com.raldanor.scheduler.TriggerDetails;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;

public abstract class AbstractSessionWrapper implements SessionWrapper {

    /**
     * Metadata keys for custom-service flags, read with Boolean.parseBoolean: a missing key or any
     * value other than a case-insensitive "true" selects the non-custom service.
     */
    static final String INTERACTIVE_SESSION_USE_CUSTOM_IS_READY = "INTERACTIVE_SESSION_USE_CUSTOM_IS_READY";
    static final String INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER = "INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER";
    private static final String INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL = "INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL";
    private static final String INTERACTIVE_SESSION_USE_CUSTOM_CLEANUP = "INTERACTIVE_SESSION_USE_CUSTOM_CLEANUP";
    private static final String INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS = "INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS";
    private static final String INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE = "INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE";
    /**
     * Further metadata keys stored on the session spooler; the screenshot, frozen,
     * transition-timestamp and warning keys are written and cleared by the methods below.
     */
    private static final String INTERACTIVE_SESSION_CLASS = "INTERACTIVE_SESSION_CLASS";
    private static final String INTERACTIVE_SESSION_REMOTE = "INTERACTIVE_SESSION_REMOTE";
    private static final String EF_SPOOLER_PROJECT = "EF_SPOOLER_PROJECT";
    private static final String INTERACTIVE_SESSION_DIR = "INTERACTIVE_SESSION_DIR";
    private static final String INTERACTIVE_SESSION_SERVICE_SPOOLER_URI = "INTERACTIVE_SESSION_SERVICE_SPOOLER_URI";
    static final String INTERACTIVE_SESSION_CLUSTER = "INTERACTIVE_SESSION_CLUSTER";
    private static final String INTERACTIVE_SESSION_EXECUTION_HOST = "INTERACTIVE_SESSION_EXECUTION_HOST";
    private static final String INTERACTIVE_SESSION_SCREENSHOT_FILE = "INTERACTIVE_SESSION_SCREENSHOT_FILE";
    /**
     * Both file names are placed inside INTERACTIVE_SHARED_DIR: the screenshot is resolved under
     * getSpooler(), and the connection file under the session path with the remote id appended.
     */
    private static final String SCREENSHOT_BASENAME = "screenshot.png";
    private static final String CONNECTION_FILE_NAME = ".connection-file";
    private static final String INTERACTIVE_SESSION_FROZEN = "INTERACTIVE_SESSION_FROZEN";
    private static final String INTERACTIVE_SESSION_STATUS_TRANSITION_TIMESTAMP = "INTERACTIVE_SESSION_STATUS_TRANSITION_TIMESTAMP";
    private static final String INTERACTIVE_SESSION_WARNING = "INTERACTIVE_SESSION_WARNING";

    /**
     * Passed to ellipsis, a size of 80 keeps 37 characters from each end around the five-character
     * placeholder, since (80 - 5) / 2 = 37.
     */
    protected static final int MAX_SHORT_LOG_LINE_SIZE = 80;

    protected static final String INTERACTIVE_SHARED_DIR = "interactive-data";

    /**
     * Stored by enum name under INTERACTIVE_SESSION_TYPE; getType converts back with valueOf, so a
     * missing or unknown stored value fails only when it is read.
     */
    public enum SessionType {Grid, Delegate}

    /**
     * The wrapped spooler, which is the only store of session state here apart from the cached
     * remote.
     */
    protected final SpoolerDetails session;
    protected final ScriptletEnvironment raldanor;
    private final AuditLog auditLog;
    /**
     * Filled lazily by getRemote on first use and reused afterwards; being protected, subclasses
     * can also assign it.
     */
    protected Remote remote = null;

    /**
     * Creates a new {@link SessionWrapper} by assigning it the spooler provided.
     *
     * @param raldanor  the environment in which the session will run
     * @param spooler     the spooler of the session
     * @param sessionType the type of the session
     * @throws IllegalArgumentException in case one of the parameters is null or
     *                                  if the spooler provided is not of type {@code session}
     */
    protected AbstractSessionWrapper(ScriptletEnvironment raldanor,
                                     SpoolerDetails spooler, SessionType sessionType) {
        if (raldanor == null) {
            throw new IllegalArgumentException(
                    "Cannot create a session with a null ScriptletEnvironment.");
        }

        if (spooler == null) {
            throw new IllegalArgumentException(
                    "Cannot create a session with a null spooler.");
        }

        this.raldanor = raldanor;
        this.session = spooler;
        this.auditLog = new AuditLog(raldanor);

        // Fields are assigned first because this check needs the spooler's metadata. A missing
        // EF_SPOOLER_TYPE also fails, since equals is called on the literal and returns false for
        // null.
        String spoolerType = session.getMetadata("EF_SPOOLER_TYPE");

        if (!"session".equals(spoolerType)) {
            throw new IllegalArgumentException("The spooler with uri (" + session.getUri() + ") is not of type \"session\".");
        }

        // Type and hook-configured flags are written on every construction, so wrapping a spooler
        // modifies its metadata even when the wrapper is only used for reading.
        this.setType(sessionType);

        // Both checks return an already stored flag when one exists and consult Configuration only
        // when it is void, so a decision stored by an earlier wrapper is kept by later wrappers
        // even if the configuration has since changed.
        setStartingHookConfiguredMetadata(isSessionStartingHookConfigured());
        setClosingHookConfiguredMetadata(isSessionClosingHookConfigured());
    }

    private String getWarning() {
        return session.getMetadata(INTERACTIVE_SESSION_WARNING);
    }

    private boolean hasWarning() {
        return !EfUtils.isVoid(getWarning());
    }

    @Override
    public void setWarning(String warning) {
        // Three cases: a void warning clears an existing one, a non-void warning overwrites any
        // previous one, and a void warning with none set does nothing, not even logging.
        if (EfUtils.isVoid(warning) && hasWarning()) {
            getLog().info(String.format("Removing warning for session %s", getUri()));
            session.removeMetadata(INTERACTIVE_SESSION_WARNING);
        } else if (!EfUtils.isVoid(warning)) {
            getLog().info(String.format("Setting warning %s for session %s", warning, getUri()));
            session.setMetadata(INTERACTIVE_SESSION_WARNING, warning);
        }
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    protected void checkScreenshot() {
        // Records the screenshot only when none is recorded yet and screenshot.png exists in the
        // shared directory; the stored value is the relative name, such as
        // interactive-data/screenshot.png with '/' as separator, not an absolute path.
        if (EfUtils.isVoid(getScreenshotFile())) {
            String screenshotFilename = INTERACTIVE_SHARED_DIR + File.separator + SCREENSHOT_BASENAME;
            File screenshot = getSessionFile(screenshotFilename);
            if (screenshot.exists()) {
                setScreenshotFile(screenshotFilename);
            }
        }
    }

    private void setScreenshotFile(String filename) {
        session.setMetadata(INTERACTIVE_SESSION_SCREENSHOT_FILE, filename);
    }

    private String getScreenshotFile() {
        return session.getMetadata(INTERACTIVE_SESSION_SCREENSHOT_FILE);
    }

    @Override
    public abstract void updateScreenshot();

    protected boolean useCustomScreenshotRetrieval() {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_SCREENSHOT_RETRIEVAL));
    }

    @Override
    public SessionType getType() {
        // Throws if the stored type is missing or not a SessionType name: valueOf rejects null
        // with NullPointerException and unknown names with IllegalArgumentException.
        return SessionType.valueOf(session.getMetadata("INTERACTIVE_SESSION_TYPE"));
    }

    private void setType(SessionType sessionType) {
        session.setMetadata("INTERACTIVE_SESSION_TYPE", sessionType.name());
    }

    @Override
    public void setInteractiveClass(String className) {
        // These setters for class, service spooler, project and name skip void input, so a void
        // argument leaves the earlier value in place.
        if (!EfUtils.isVoid(className)) {
            session.setMetadata(INTERACTIVE_SESSION_CLASS, className);
        }
    }

    @Override
    public String getInteractiveClass() {
        return session.getMetadata(INTERACTIVE_SESSION_CLASS);
    }

    @Override
    public void setServiceSpooler(String serviceSpooler) {
        if (!EfUtils.isVoid(serviceSpooler)) {
            session.setMetadata(INTERACTIVE_SESSION_SERVICE_SPOOLER_URI, serviceSpooler);
        }
    }

    protected String getServiceSpooler() {
        return session.getMetadata(INTERACTIVE_SESSION_SERVICE_SPOOLER_URI);
    }

    @Override
    public String getSpooler() {
        return getUri().replaceFirst("spooler://", "");
    }

    @Override
    public String getSessionDir() {
        return session.getMetadata(INTERACTIVE_SESSION_DIR);
    }

    @Override
    public String getRemoteType() {
        return session.getMetadata(INTERACTIVE_SESSION_REMOTE);
    }

    protected void setRemoteType(final String remote) {
        session.setMetadata(INTERACTIVE_SESSION_REMOTE, remote);
    }

    @Override
    public void setProject(String project) {
        if (!EfUtils.isVoid(project)) {
            session.setMetadata(EF_SPOOLER_PROJECT, project);
        }
    }

    @Override
    public String getProject() {
        return session.getMetadata(EF_SPOOLER_PROJECT);
    }

    @Override
    public void setName(String name) {
        if (!EfUtils.isVoid(name)) {
            session.setName(name);
        }
    }

    @Override
    public String getName() {
        return session.getName();
    }

    @Override
    public void setCluster(String cluster) {
        // Unlike the void checks in the other setters, only null is filtered here, so an empty
        // cluster string is stored.
        if (cluster != null) {
            session.setMetadata(INTERACTIVE_SESSION_CLUSTER, cluster);
        }
    }

    @Override
    public String getCluster() {
        return session.getMetadata(INTERACTIVE_SESSION_CLUSTER);
    }

    protected void setExecutionHost(String host) {
        if (host != null) {
            session.setMetadata(INTERACTIVE_SESSION_EXECUTION_HOST, host);
        }
    }

    @Override
    public String getExecutionHost() {
        return session.getMetadata(INTERACTIVE_SESSION_EXECUTION_HOST);
    }

    @Override
    public String getOwner() {
        // The spooler user is the owner; requiresImpersonation compares it with EF_USER.
        return session.getUser();
    }

    protected AuditLog getAuditLog() {
        return auditLog;
    }

    protected String getPreSubmitHookSubmitOptions() {
        return session.getMetadata("SESSION_INTERACTIVE_ADDITIONAL_SUBMITOPTS");
    }

    /**
     * Example: submitopts "-q short" and hook options "-n 4" give "-q short -n 4". With void
     * submitopts the hook options are returned alone, and with void hook options the input is
     * returned unchanged, even if it is null.
     */
    protected String appendPreSubmitHookSubmitOptions(String submitopts) {
        final String hookSubmitOptions = getPreSubmitHookSubmitOptions();
        final String mergedSubmitOptions;
        if (!EfUtils.isVoid(hookSubmitOptions)) {
            getLog().info(String.format("Found additional Submit Opts from pre-hook metadata: %s", hookSubmitOptions));
            if (!EfUtils.isVoid(submitopts)) {
                mergedSubmitOptions = String.join(" ", submitopts, hookSubmitOptions);
            } else {
                mergedSubmitOptions = hookSubmitOptions;
            }
        } else {
            getLog().debug("No additional Submit Opts found from pre-hook metadata");
            mergedSubmitOptions = submitopts;
        }
        return mergedSubmitOptions;
    }

    protected void manageStatusTransition(EfUtils.SessionStatus oldStatus, EfUtils.SessionStatus nextStatus, String executionHost) {
        // Side effects run on every call for the given next status, while audit entries are
        // written only when the status actually changes; a null next status does nothing at all.
        if (nextStatus == null) {
            return;
        }
        switch (nextStatus) {
            case Closed:
                // Cleanup runs each time Closed or Failed is passed, even if the session was
                // already in that status. Its errors are logged and not thrown, so the closing
                // hook still runs; execClosingHook skips itself once a hook status is recorded.
                cleanup();
                execClosingHook();
                // We only set to default closed ttl if it is set to forever.
                if (session.livesForever()) {
                    // A session restored by restoreStatus has its TTL set to "forever", so on a
                    // later close it receives the default closed TTL here.
                    session.setTTL(Configuration.getDefaultClosedTTL(raldanor));
                }
                break;
            case Failed:
                cleanup();
                execClosingHook();
                // We only set to default failed ttl if it is set to forever.
                if (session.livesForever()) {
                    session.setTTL(Configuration.getDefaultFailedTTL(raldanor));
                }
                break;
            case Starting:
            case Running:
                // setExecutionHost ignores null, so a transition reported without a host keeps the
                // previously recorded host.
                setExecutionHost(executionHost);
                break;
            default:
                break;
        }
        // Running to Running writes no audit entry, while Running to Closed writes sessionClosed
        // after cleanup and the closing hook have already run.
        if (oldStatus != nextStatus) {
            switch (nextStatus) {
                case Closed:
                    getAuditLog().sessionClosed(this);
                    break;
                case Failed:
                    getAuditLog().sessionFailed(this);
                    break;
                case Starting:
                    getAuditLog().sessionStarting(this);
                    break;
                case Running:
                    getAuditLog().sessionRunning(this);
                    break;
                case Error:
                    getAuditLog().sessionError(this);
                    break;
                case Closing:
                    getAuditLog().sessionClosing(this);
                    break;
                case Pending:
                    getAuditLog().sessionPending(this);
                    break;
                default:
                    getAuditLog().otherStatusChange(this);
                    break;
            }
        }
    }

    @Override
    public EfUtils.SessionStatus getStatus() {
        // Reads the spooler's metadata as currently loaded; refreshAndGetStatus reloads the
        // spooler first to pick up changes made since it was loaded.
        return EfUtils.SessionStatus.forName(session.getMetadata("INTERACTIVE_SESSION_STATUS"));
    }

    protected EfUtils.SessionStatus refreshAndGetStatus() {
        session.refresh();
        return EfUtils.SessionStatus.forName(session.getMetadata("INTERACTIVE_SESSION_STATUS"));
    }

    protected void setStatus(EfUtils.SessionStatus status, long timestamp) {
        // The transition timestamp is written before the status name, and a null status writes
        // neither.
        if (status != null) {
            session.setMetadata(INTERACTIVE_SESSION_STATUS_TRANSITION_TIMESTAMP, String.valueOf(timestamp));
            session.setMetadata("INTERACTIVE_SESSION_STATUS", status.name());
        }
    }

    private void freeze(long timestamp) {
        // isFrozen checks only whether this key is void, so the stored timestamp value itself is
        // not interpreted here.
        session.setMetadata(INTERACTIVE_SESSION_FROZEN, String.valueOf(timestamp));
    }

    private void thaw() {
        session.removeMetadata(INTERACTIVE_SESSION_FROZEN);
    }

    protected boolean isFrozen() {
        return !EfUtils.isVoid(session.getMetadata(INTERACTIVE_SESSION_FROZEN));
    }

    @Override
    public boolean restoreStatus(long timestamp) {
        // Without write authorization nothing changes and false is returned. Otherwise the session
        // is marked frozen until setClosing thaws it, its TTL becomes "forever", and the old
        // status is read before being overwritten with Running, so the warning names it, e.g.
        // "Session restored from Failed. ...".
        if (!session.checkWriteAuthorization()) {
            getLog().error("User is not allowed to restore session " + this.getUri());
            return false;
        }

        freeze(timestamp);
        session.setTTL("forever");
        final EfUtils.SessionStatus oldStatus = getStatus();
        setStatus(EfUtils.SessionStatus.Running, timestamp);
        setWarning("Session restored from " + oldStatus + ". Try to connect and when done use Close.");
        return true;
    }

    protected void cleanup() {
        getLog().info(String.format("Executing cleanup for session %s", session.getUri()));
        try {
            // The custom flag selects which cleanup service serviceFor returns; the returned
            // ef:output element is not used.
            executeOnSession(serviceFor("cleanup", useCustomCleanup()), "ef:output");
        } catch (ExecuteException | TagNotFoundException e) {
            getLog().warn("error invoking cleanup on session (" + session.getUri() + ")", e);
        }
    }

    @VisibleForTesting
    void execClosingHook() {
        // Any recorded status of Started, Completed or Failed counts as handled, so a failed
        // closing hook is not retried here, and an unconfigured hook evaluates to Completed and is
        // skipped. Started is written before the service runs, so a call made while it runs also
        // skips it.
        if (!isClosingHookHandled()) {
            getLog().info(String.format("Executing closing hook for session %s", session.getUri()));
            setClosingHookStatusMetadata(HookStatus.Started.name());
            try {
                executeOnSession(serviceFor("session.closing.hook", false), "ef:success");
                setClosingHookStatusMetadata(HookStatus.Completed.name());
            } catch (ExecuteException | TagNotFoundException e) {
                getLog().error(String.format("Error invoking closing hook on session %s: %s", session.getUri(), e.getMessage()));
                setClosingHookStatusMetadata(HookStatus.Failed.name());
                setWarning("Error invoking closing session hook.");
            }
        } else {
            getLog().info(String.format("Closing hook for session %s already started.", session.getUri()));
        }
    }

    @VisibleForTesting
    void execStartingHook() {
        // Unlike the closing hook, a Failed starting hook is run again, while Completed or Started
        // skips it. When no hook is configured the status evaluates to Completed and nothing runs.
        if (!hasStartingHookHandled() || hasStartingHookFailed()) {
            getLog().info(String.format("Executing starting hook for session %s", session.getUri()));
            setStartingHookStatusMetadata(HookStatus.Started.name());
            try {
                executeOnSession(serviceFor("session.starting.hook", false), "ef:success");
                setStartingHookStatusMetadata(HookStatus.Completed.name());
            } catch (ExecuteException | TagNotFoundException e) {
                getLog().error(String.format("Error invoking starting hook on session %s: %s", session.getUri(), e.getMessage()));
                setStartingHookStatusMetadata( HookStatus.Failed.name());
                setWarning("Error invoking starting session hook.");
            }
        } else {
            getLog().info(String.format("Starting hook for session %s already started, status: %s", session.getUri(), evaluateStartingHookStatus()));
        }
    }

    @Override
    public boolean setClosing() {
        // Requires write authorization. The status moves to Closing with the current time and any
        // frozen mark left by restoreStatus is removed; no audit entry is written here.
        if (!session.checkWriteAuthorization()) {
            return false;
        }

        setStatus(EfUtils.SessionStatus.Closing, System.currentTimeMillis());
        thaw();
        return true;
    }

    @Override
    public abstract void close() throws ExecuteException, TagNotFoundException;

    @Override
    public void fail(String message) {
        // The warning is set before the status, and the failure is audited on every call even if
        // the session was already Failed, unlike manageStatusTransition.
        setWarning(message);
        setStatus(EfUtils.SessionStatus.Failed, System.currentTimeMillis());
        getAuditLog().sessionFailed(this);
    }

    protected void submissionFailed(Exception exc) {
        // The warning text is built from the exception message, so an exception without a message
        // yields "Failed interactive job submission: null".
        setWarning("Failed interactive job submission: " + exc.getMessage());
        setStatus(EfUtils.SessionStatus.Failed, System.currentTimeMillis());
        getAuditLog().sessionSubmissionFailed(this, exc);
    }

    @Override
    public abstract void submit() throws ExecuteException, TagNotFoundException;

    @Override
    public abstract String getSessionLog();

    protected static String ellipsis(String log, int size) {
        // Returns "" for void input. A longer log keeps x characters from each end, where x =
        // (size - 5) / 2, so a 100-character log with size 80 keeps its first 37 and last 37
        // characters around "[...]". A size below five gives a negative x, which substring
        // rejects, so size must be at least five.
        if (EfUtils.isVoid(log)) {
            return "";
        }

        if (log.length() > size) {
            final String placeholder = "[...]";
            final int x = (size - placeholder.length()) / 2;
            return String.format("Log returned (%s%s%s)", log.substring(0, x), placeholder, log.substring(log.length() - x));
        } else {
            return String.format("Log returned %s", log);
        }
    }

    protected Log getLog() {
        // The logger is named after the runtime subclass, not this abstract class.
        return raldanor.getLog(this.getClass().getName());
    }

    /**
     * Implemented by subclasses; cleanup passes useCustomCleanup() as the flag, while both hooks
     * pass false.
     */
    abstract ServiceDetails serviceFor(String serviceName, boolean useCustomService);

    abstract ServiceDetails sessionServiceFor(String serviceName, boolean useCustomService);

    protected String readTextFile(String fileName) {
        // Returns "" when the file is missing, cannot be read, or fails while reading, so callers
        // cannot tell an empty file from an absent one. Content is decoded with the platform
        // default charset.
        String result = "";
        File file = getSessionFile(fileName);
        getLog().debug(String.format("Getting log of session %s using file %s", session.getUri(), file.getAbsolutePath()));
        // The parent directory is relisted before the existence check, so that check sees the
        // refreshed listing.
        refreshParentDirIfNeeded(file);
        if (file.exists()) {
            if (file.canRead()) {
                try {
                    result = FileUtils.readFileToString(file, Charset.defaultCharset());
                } catch (IOException e) {
                    getLog().error(String.format("Unable to read file %s", file.getAbsolutePath()));
                }
            } else {
                getLog().error(String.format("Cannot read file %s", file.getAbsolutePath()));
            }
        }
        return result;
    }

    private File getSessionFile(String fileName) {
        return new File(getSpooler(), fileName);
    }

    protected String executeText(ServiceDetails service) {
        String log;
        try {
            // Errors are not propagated: the literal "Error retrieving text" is returned in place
            // of the log, so callers receive it as ordinary text.
            log = executeOnSession(service, "ef:output").getTextContent();
        } catch (ExecuteException | TagNotFoundException e) {
            getLog().warn(String.format("Error invoking %s on session %s", service.getUri(), session.getUri()), e);
            log = "Error retrieving text";
        }
        return log;
    }

    protected final Element executeOnSession(ServiceDetails service, String tagName) throws ExecuteException, TagNotFoundException {
        return executeOnSession(service, null, tagName);
    }

    protected final Element executeOnSession(ServiceDetails service,
                                             Map<String, String> params, String tagName)
            throws ExecuteException, TagNotFoundException {

        // Parameters start from the session's exported metadata, and the caller's params are added
        // after it.
        final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap().exportMetadata(session.getUri()).putAll(params);

        // Impersonation is requested only when EF_USER differs from the spooler owner, so the
        // owner running a service needs none.
        if (requiresImpersonation()) {
            builder.asUser(session.getUser());
        }

        getLog().debug(String.format("Executing service %s on session %s", service.getUri(), session.getUri()));

        return Utils.execute(raldanor, service, tagName, builder);
    }

    private boolean requiresImpersonation() {
        return !getCurrentUser().equals(session.getUser());
    }

    @Override
    public Element toNode() {
        // Simply delegates to the session
        return session.toNode();
    }

    @Override
    public void setGroupGuests(HashMap<String, String> fullAccessUsers, HashMap<String, String> viewOnlyAccessUsers) {
        // Both guest groups are replaced first. updateCredentials then applies its own
        // authorization and support checks and may return without changing anything.
        session.setGroupGuests("interactive-collaborators", fullAccessUsers);
        session.setGroupGuests("interactive-viewers", viewOnlyAccessUsers);
        updateCredentials();
    }

    private void refreshParentDirIfNeeded(File file) {
        /*
         * If the file doesn't exist or can't be read, opens the parent
         * directory so that its content gets listed again.
         */
        try {
            if (!file.exists() || !file.canRead()) {
                // Opening and closing a directory stream on the parent is enough to trigger the
                // relisting. Any exception, including a missing parent, is logged as a warning and
                // not thrown.
                Files.newDirectoryStream(file.toPath().getParent()).close();
            }
        } catch (Exception exc) {
            getLog().warn("Failure checking existence of file (" + file + "): " + exc.getClass().getName() + ": " + exc.getMessage());
        }
    }

    protected boolean useCustomIsReady() {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_IS_READY));
    }

    private boolean useCustomCleanup() {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_CLEANUP));
    }

    protected boolean useCustomLogReader() {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_LOG_READER));
    }

    protected boolean useCustomConnectFile() {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_CONNECT_FILE));
    }

    private boolean useCustomUpdateCredentials() {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS));
    }

    protected void setUseCustomUpdateCredentials(boolean useCustomUpdateCredentials) {
        session.setMetadata(INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS, String.valueOf(useCustomUpdateCredentials));
    }

    public boolean supportsUpdateCredentials() {
        // Both the session flag and the remote must allow updates; the remote is loaded through
        // getRemote if it is not cached yet.
        return sessionSupportsUpdateCredentials() && getRemote().supportsUpdateCredentials();
    }

    private boolean sessionSupportsUpdateCredentials() {
        // Support here means the flag is present at all. A stored "false" still counts as
        // supported and only selects the default service through useCustomUpdateCredentials.
        return !EfUtils.isVoid(session.getMetadata(INTERACTIVE_SESSION_USE_CUSTOM_UPDATE_CREDENTIALS));
    }

    @Override
    public void updateCredentials() {
        // Checks run in order: write authorization, session support, trigger handling, then the
        // remote update and service call. Each failed check logs and returns without touching the
        // session.
        if (!session.checkWriteAuthorization()) {
            getLog().error(String.format("Session %s with owner %s has been requested to update credentials by user %s", getUri(), getOwner(), getCurrentUser()));
            return;
        }
        if (!sessionSupportsUpdateCredentials()) {
            getLog().info(String.format("Session %s does not support credentials update, probably it's an old session", getUri()));
            return;
        }
        // When EF_SCHEDULED_REQUEST parses as true, the trigger handling below is skipped; an
        // absent value or any other value takes the trigger path.
        final boolean isTrigger = Boolean.parseBoolean(raldanor.getEnvironment().getProperty("EF_SCHEDULED_REQUEST"));
        if (!isTrigger) {
            // Gets the trigger and deletes it if it's not close to run.
            final String triggerId = getUpdateCredentialsTriggerId();
            final TriggerDetails trigger = raldanor.getTrigger(triggerId, "interactive");
            if (trigger != null) {
                // A trigger due in 2000 ms falls inside the 3000 ms window, so this call returns
                // without updating. One due in 10000 ms is deleted and the update runs now. A
                // start time already in the past gives a negative difference and also skips. A
                // failed delete is logged and the update still proceeds.
                final long timeToStart = trigger.getStartTime().getTime() - System.currentTimeMillis();
                if (timeToStart <= 3000L) {
                    getLog().info(String.format("Trigger %s for session %s is close to start so skipping update credentials", triggerId, getUri()));
                    return;
                } else {
                    // Destroys the trigger since credentials are being updated now.
                    try {
                        trigger.delete();
                        getLog().info(String.format("Trigger %s for session %s has been deleted since credentials are updated now", triggerId, getUri()));
                    } catch (UnauthorizedOperationException exc) {
                        getLog().error(String.format("Trigger %s for session %s could not be deleted", triggerId, getUri()), exc);
                    }
                }
            }
        }
        final Remote remote = getRemote();
        // Short-circuit evaluation calls remote.updateCredentials only when the remote supports
        // updates, and a false result also leads to the "does not support" log. Credential
        // metadata is copied to the spooler only after the service succeeds.
        if (remote.supportsUpdateCredentials() && remote.updateCredentials(session)) {
            final Map<String, String> credParams = new HashMap<>();
            remote.addCredentialsParamsTo(credParams);
            final ServiceDetails service = sessionServiceFor("update.credentials", useCustomUpdateCredentials());
            getLog().debug(String.format("Updating credentials of %s calling service %s on session %s", remote, service.getUri(), getUri()));
            try {
                executeOnSession(service, credParams, "ef:success");
                getLog().debug(String.format("Updating credentials of %s as spooler metadata of session %s", remote, getUri()));
                remote.addCredentialsMetadataTo(session);
                getLog().info(String.format("Credentials of %s on session %s has been successfully updated", remote, getUri()));
            } catch (ExecuteException exc) {
                getLog().error(String.format("Credentials update of %s on session %s failed executing service %s", remote, getUri(), service.getUri()), exc);
            } catch (TagNotFoundException exc) {
                getLog().error(String.format("Credentials update of %s on session %s failed calling service %s: %s", remote, getUri(), service.getUri(), exc.getMessage()));
            }
        } else {
            getLog().info(String.format("Session %s with %s does not support credentials update.", getUri(), remote));
        }
    }

    protected String getDefaultConnectFilePath() {
        // Session path /x/y and remote id r1 give /x/y/interactive-data/.connection-file.r1; this
        // path is built from session.getPath(), not from getSpooler().
        return new StringBuilder().append(session.getPath()).append(File.separator)
                .append(INTERACTIVE_SHARED_DIR).append(File.separator)
                .append(CONNECTION_FILE_NAME).append(".").append(getRemote().getId())
                .toString();
    }

    private String getCurrentUser() {
        return raldanor.getEnvironment().getProperty("EF_USER");
    }

    private Remote getRemote() {
        // The lookup result is stored in the field, and later calls reuse it as long as it is
        // non-null.
        if (this.remote == null) {
            this.remote = Remote.getRemote(session, raldanor);
        }
        return this.remote;
    }

    @Override
    public void scheduleUpdateCredentials() {
        final String sessionUri = getUri();
        // Nothing is scheduled when updates are unsupported or the password TTL is zero or
        // negative. An existing trigger with the same id is left alone; otherwise a persistent
        // trigger in group "interactive" is created to call the update service with the session
        // URI.
        if (supportsUpdateCredentials()) {
            final long passwordTtlMs = Configuration.getPasswordTtlMs(raldanor);
            if (passwordTtlMs > 0) {
                // Create the Trigger if this is not already scheduled
                final String triggerId = getUpdateCredentialsTriggerId();
                try {
                    final TriggerDetails trigger = raldanor.getTrigger(triggerId, "interactive");
                    if (trigger == null) {
                        final Calendar scheduledTime = Calendar.getInstance();
                        // Milliseconds are truncated to whole seconds, so 3600500 ms schedules
                        // 3600 s from now; the int cast bounds the offset to about 68 years of
                        // seconds.
                        scheduledTime.add(Calendar.SECOND, (int) (passwordTtlMs / 1000));
                        final Trigger schedulerTrigger = TriggerBuilder.newSimpleTrigger()
                                .withId(triggerId)
                                .withGroup("interactive")
                                .onDuplicate(TriggerBuilder.OnDuplicateBehavior.IGNORE)
                                .markAsPersistent()
                                .startAt(scheduledTime.getTime())
                                .build();

                        final Map<String, String> map = new HashMap<>();
                        map.put("sessionUri", sessionUri);

                        TriggerDetails triggerDetails = raldanor.schedule("//com.raldanor.interactive/update.session.credentials", map, schedulerTrigger);
                        getLog().debug(String.format("Trigger %s for session %s has been scheduled at %s", triggerDetails.toString(), sessionUri, scheduledTime.getTime()));
                    } else {
                        getLog().debug(String.format("Trigger %s for session %s is already scheduled at %s", triggerId, sessionUri, ((Trigger)trigger).getStartTime()));
                    }
                } catch (Exception exc) {
                    getLog().error(String.format("Error scheduling trigger %s for session %s", triggerId, sessionUri), exc);
                }
            } else {
                getLog().debug(String.format("Session %s passwords will not get updated since %s is %s", sessionUri, "INTERACTIVE_SESSION_PASSWORD_TTL", Configuration.getPasswordTtl(raldanor)));
            }
        } else if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Session %s with %s does not support credentials update.", sessionUri, this.getRemote().getId()));
        }
    }

    private String getUpdateCredentialsTriggerId() {
        return new StringBuilder().append("update-credentials-").append(getOwner()).append('/').append(basenameUri(getUri())).toString();
    }

    private String basenameUri(String sessionUri) {
        final String result;
        try {
            // The last segment of the URI path is used. On a syntax error the text after the last
            // '/' is taken instead, which gives the same result for simple URIs.
            result = new File(new URI(sessionUri).getPath()).getName();
        } catch (URISyntaxException exc) {
            getLog().error(String.format("Error parsing session URI %s", sessionUri), exc);
            return sessionUri.substring(sessionUri.lastIndexOf('/') + 1);
        }
        return result;
    }

    boolean isSessionStartingHookConfigured() {
        // A stored flag wins when present and is parsed as a boolean. Only a void flag falls back
        // to whether Configuration defines a starting hook, and each such fallback is logged at
        // info level.
        final String hookConfigured = session.getMetadata("INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED");
        final boolean isSessionStartingHookConfigured;
        if (EfUtils.isVoid(hookConfigured)) {
            final String sessionStartingHook = Configuration.getSessionStartingHook(raldanor);
            isSessionStartingHookConfigured = !EfUtils.isVoid(sessionStartingHook);
            if (isSessionStartingHookConfigured) {
                getLog().info(String.format("Session %s has starting hook configured %s", getUri(), sessionStartingHook));
            } else {
                getLog().info(String.format("Session %s does not have starting hook configured", getUri()));
            }
        } else {
            isSessionStartingHookConfigured = Boolean.parseBoolean(hookConfigured);
        }
        return isSessionStartingHookConfigured;
    }

    boolean isSessionClosingHookConfigured() {
        // Uses the same precedence as the starting-hook check, with the closing-hook flag and
        // Configuration.getSessionClosingHook.
        final String hookConfigured = session.getMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED");
        final boolean isSessionClosingHookConfigured;
        if (EfUtils.isVoid(hookConfigured)) {
            final String sessionClosingHook = Configuration.getSessionClosingHook(raldanor);
            isSessionClosingHookConfigured = !EfUtils.isVoid(sessionClosingHook);
            if (isSessionClosingHookConfigured) {
                getLog().info(String.format("Session %s has closing hook configured %s", getUri(), sessionClosingHook));
            } else {
                getLog().info(String.format("Session %s does not have closing hook configured", getUri()));
            }
        } else {
            isSessionClosingHookConfigured = Boolean.parseBoolean(hookConfigured);
        }
        return isSessionClosingHookConfigured;
    }

    /**
     * Unknown covers both a hook that has not started and a stored status that cannot be parsed;
     * the has/is-handled checks treat it as not handled.
     */
    public enum HookStatus {Started, Completed, Failed, Unknown}

    @VisibleForTesting
    HookStatus evaluateClosingHookStatus() {
        HookStatus result;
        if (isSessionClosingHookConfigured()) {
            final String statusMetadata = getClosingHookStatusMetadata();
            if (EfUtils.isVoid(statusMetadata)) {
                getLog().info(String.format("Closing hook for Session %s has not started yet.", getUri()));
                result = HookStatus.Unknown;
            } else {
                getLog().info(String.format("Session %s has closing hook status %s", getUri(), statusMetadata));
                try {
                    result = HookStatus.valueOf(statusMetadata);
                } catch (IllegalArgumentException e) {
                    getLog().error(String.format("Unexpected value for the closing hook status %s for the session %s", statusMetadata, getUri()));
                    result = HookStatus.Unknown;
                }
            }
        } else { // If the closing hook is not configured, it is considered as already completed.
            result = HookStatus.Completed;
        }
        return result;
    }

    boolean isClosingHookHandled() {
        // Started counts as handled, as do Completed and Failed.
        HookStatus status = evaluateClosingHookStatus();
        return status != HookStatus.Unknown;
    }

    boolean isClosingHookFailed() {
        return evaluateClosingHookStatus() == HookStatus.Failed;
    }

    private String getClosingHookStatusMetadata() {
        return session.getMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_STATUS");
    }

    void setClosingHookStatusMetadata(String hookStatus) {
        getLog().info(String.format("Session %s set closing hook status metadata to %s", getUri(), hookStatus));
        session.setMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_STATUS", hookStatus);
    }

    void setClosingHookConfiguredMetadata(boolean isHookConfigured) {
        session.setMetadata("INTERACTIVE_SESSION_CLOSING_HOOK_CONFIGURED", Boolean.toString(isHookConfigured));
    }

    @VisibleForTesting
    HookStatus evaluateStartingHookStatus() {
        // Evaluation can write metadata: a void status with the older READY flag parsing as true
        // is migrated by writing Completed to the status key, so later evaluations read the newer
        // key directly.
        HookStatus result;
        if (isSessionStartingHookConfigured()) {
            final String statusMetadata = getStartingHookStatusMetadata();
            if (EfUtils.isVoid(statusMetadata)) {
                if (Boolean.parseBoolean(getDeprecatedStartingHookReadyMetadata())) {
                    getLog().info(String.format("Session %s has starting hook ready", getUri()));
                    setStartingHookStatusMetadata(HookStatus.Completed.name());
                    result = HookStatus.Completed;
                }
                else {
                    getLog().info(String.format("Starting hook for Session %s has not started yet.", getUri()));
                    result = HookStatus.Unknown;
                }
            } else {
                getLog().info(String.format("Session %s has starting hook status %s", getUri(), statusMetadata));
                try {
                    result = HookStatus.valueOf(statusMetadata);
                } catch (IllegalArgumentException e) {
                    getLog().error(String.format("Unexpected value for the starting hook status %s for the session %s", statusMetadata, getUri()));
                    result = HookStatus.Unknown;
                }
            }
        } else {
            // If the starting hook is not configured, it is considered as already completed.
            result = HookStatus.Completed;
        }
        return result;
    }

    boolean hasStartingHookHandled() {
        // Each of these checks re-evaluates from metadata and logs, so execStartingHook evaluates
        // up to twice.
        HookStatus status = evaluateStartingHookStatus();
        return status != HookStatus.Unknown;
    }

    boolean hasStartingHookCompleted() {
        return evaluateStartingHookStatus() == HookStatus.Completed;
    }

    boolean hasStartingHookFailed() {
        return evaluateStartingHookStatus() == HookStatus.Failed;
    }

    void setStartingHookStatusMetadata(String hookStatus) {
        // Any string is accepted; a value that is not a HookStatus name later evaluates to Unknown
        // with an error log.
        getLog().info(String.format("Session %s set starting hook status metadata to %s", getUri(), hookStatus));

        session.setMetadata("INTERACTIVE_SESSION_STARTING_HOOK_STATUS", hookStatus);
    }

    void setStartingHookConfiguredMetadata(boolean isHookConfigured) {
        session.setMetadata("INTERACTIVE_SESSION_STARTING_HOOK_CONFIGURED", Boolean.toString(isHookConfigured));
    }

    private String getStartingHookStatusMetadata() {
        return session.getMetadata("INTERACTIVE_SESSION_STARTING_HOOK_STATUS");
    }

    private String getDeprecatedStartingHookReadyMetadata() {
        return session.getMetadata("INTERACTIVE_SESSION_STARTING_HOOK_READY");
    }
}
