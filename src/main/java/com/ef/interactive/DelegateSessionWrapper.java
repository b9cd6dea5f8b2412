/*
 * Runs an interactive session whose lifecycle is handled by a delegate manager, reached through
 * services looked up by the delegate's name. The delegate name, OS, submit options and delegate
 * session id are all kept as metadata on the underlying session, and the class has no instance
 * fields of its own. submit builds a parameter map from the session, the environment and the
 * chosen remote, then calls the delegate's "submit" service. Later, updateStatus finds the
 * delegate session in a DelegateSessionMap and maps its status onto this session through
 * calculateNextStatus and nextSessionStatus. serviceFor and sessionServiceFor pick a
 * delegate-specific or a generic interactive service depending on the custom flag.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.EfUtils.DelegateSessionStatus;
import com.ef.EfUtils.SessionStatus;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.remotes.Remote;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DelegateSessionWrapper extends AbstractSessionWrapper {

    /**
     * Metadata key for the delegate's own session id. A void value here means the session has not
     * been given an id by the delegate.
     */
    static final String INTERACTIVE_SESSION_DELEGATESESSIONID = "INTERACTIVE_SESSION_DELEGATESESSIONID";

    DelegateSessionWrapper(ScriptletEnvironment raldanor, SpoolerDetails spooler) {
        super(raldanor, spooler, SessionType.Delegate);
    }

    /**
     * The setters write into the session metadata prepared by the two-argument constructor, so
     * they have to run after this(...).
     */
    DelegateSessionWrapper(ScriptletEnvironment raldanor, SpoolerDetails spooler,
                           String delegate, String remote, String os, String submitOptions) {
        this(raldanor, spooler);
        setDelegate(delegate);
        setRemoteType(remote);
        setOS(os);
        setSubmitOptions(submitOptions);
    }

    private void setDelegate(String delegate) {
        this.session.setMetadata("INTERACTIVE_SESSION_DELEGATE", delegate);
    }

    public String getDelegate() {
        return this.session.getMetadata("INTERACTIVE_SESSION_DELEGATE");
    }

    public void setOS(String os) {
        this.session.setMetadata("INTERACTIVE_SESSION_OS", os);
    }

    public String getOS() {
        return this.session.getMetadata("INTERACTIVE_SESSION_OS");
    }

    public void setSubmitOptions(String submitOptions) {
        this.session.setMetadata("INTERACTIVE_SESSION_SUBMIT_OPTS", submitOptions);
    }

    public String getSubmitOptions() {
        return this.session.getMetadata("INTERACTIVE_SESSION_SUBMIT_OPTS");
    }

    public String getDelegateSessionId() {
        return this.session.getMetadata(INTERACTIVE_SESSION_DELEGATESESSIONID);
    }

    void setDelegateSessionId(String delegateSessionId) {
        this.session.setMetadata(INTERACTIVE_SESSION_DELEGATESESSIONID, delegateSessionId);
    }

    /**
     * True once a delegate id is stored or the status has left Pending. For example, a new Pending
     * session with no id gives false, and updateStatus then does nothing.
     */
    private boolean inited() {
        return !EfUtils.isVoid(getDelegateSessionId()) || getStatus() != SessionStatus.Pending;
    }

    /**
     * Acts only when the session is inited, writable and not frozen. With a delegate id it
     * computes the next status, which may be null (Unknown delegate status or a mismatch on
     * recheck), and passes it straight to setStatus. Without an id, only a Closing session is
     * moved on.
     */
    void updateStatus(final DelegateSessionMap delegateSessionMap, final long timestamp) {
        getLog().debug(String.format("Updating status of delegate session (%s), current status (%s)", getDelegateSessionId(), getStatus()));
        if (this.inited() && this.session.checkWriteAuthorization() && !this.isFrozen()) {
            if (!EfUtils.isVoid(getDelegateSessionId())) {
                // The lookup key combines the delegate session id, the cluster and the delegate
                // name.
                DelegateSession delegateSession = delegateSessionMap.getDelegateSession(getDelegateSessionId(), this.getCluster(), this.getDelegate());
                SessionStatus nextStatus = calculateNextStatus(delegateSession);
                SessionStatus oldStatus = getStatus();
                setStatus(nextStatus, timestamp);
                // The old status is captured before setStatus so the transition handler receives
                // both ends along with the delegate's execution host.
                manageStatusTransition(oldStatus, nextStatus, delegateSession.getExecutionHost());
                checkScreenshot();
            } else if (getStatus() == SessionStatus.Closing) {
                // No delegate session id: a closing session is considered closed
                setStatus(SessionStatus.Closed, timestamp);
                // The execution host is null here because no delegate session was looked up.
                manageStatusTransition(SessionStatus.Closing, SessionStatus.Closed, null);
            }
        }
    }

    /**
     * The starting hook runs before nextSessionStatus is called, so a Running delegate is
     * evaluated after the hook has been invoked.
     */
    private SessionStatus calculateNextStatus(DelegateSession delegateSession) {
        DelegateSessionStatus delegateSessionStatus = delegateSession.getStatus();
        SessionStatus previousStatus = getStatus();
        if (delegateSessionStatus == DelegateSessionStatus.Running) {
            this.execStartingHook();
        }
        SessionStatus nextStatus = nextSessionStatus(delegateSessionStatus, previousStatus);
        // When recheck applies, the stored status is refreshed. If another writer changed it since
        // previousStatus was read, null is returned in place of the computed status. Example:
        // previous Running, delegate Closing, refreshed status Suspended gives null.
        if (recheck(delegateSessionStatus, previousStatus)) {
            SessionStatus uptodateStatus = refreshAndGetStatus();
            getLog().info(String.format("Session (%s) was rechecked, delegate status is (%s), previous status (%s) and uptodate status (%s)",
                    this.getUri(), delegateSessionStatus, previousStatus, uptodateStatus));
            if (previousStatus != uptodateStatus) {
                return null;
            }
        }
        return nextStatus;
    }

    /**
     * True only when the delegate status is one of Pending, Starting, Running, Suspended, Closing,
     * Error or Unknown, and the previous session status is one of Pending, Starting, Running,
     * Suspended, Closing or Error. A delegate in Failed or Closed, or a session already Closed,
     * never triggers a recheck.
     */
    private boolean recheck(DelegateSessionStatus delegateSessionStatus, SessionStatus previousStatus) {
        switch (delegateSessionStatus) {
            case Pending:
            case Starting:
            case Running:
            case Suspended:
            case Closing:
            case Error:
            case Unknown:
                switch (previousStatus) {
                    case Pending:
                    case Starting:
                    case Running:
                    case Suspended:
                    case Closing:
                    case Error:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    @VisibleForTesting
    SessionStatus nextSessionStatus(DelegateSessionStatus delegateSessionStatus, SessionStatus status) {

        String message = null;

        // Computed once so that both log branches below report the same hook state.
        final String startingHookStatus = evaluateStartingHookStatus().name();

        SessionStatus nextStatus;

        switch (delegateSessionStatus) {
            case Pending:
            case Starting:
            case Suspended:
            case Closing:
            case Error:
                // These five delegate states map one-to-one through asSessionStatus.
                nextStatus = delegateSessionStatus.asSessionStatus();
                break;

            case Running:
                // A Running delegate shows as Starting until the starting hook completes. A failed
                // hook only adds a warning message and does not change the chosen status.
                nextStatus = hasStartingHookCompleted() ? delegateSessionStatus.asSessionStatus() : SessionStatus.Starting;
                if (hasStartingHookFailed()) {
                    message = "Error invoking session starting hook.";
                }
                break;

            case Unknown:
                message = "Session delegate status is unknown. You may experience problems connecting to this session.";
                getLog().warn(String.format("Session (%s) has delegate id (%s) in Unknown status. No changes will be done to session status (%s).",
                        getUri(), getDelegateSessionId(), status));
                // Null is the signal for "no change", as the warning above states. The null is
                // also what gets compared with status below.
                nextStatus = null;
                break;

            case Failed:
            case Closed:
                // A failed closing hook adds a warning, but the terminal status is still applied.
                if (isClosingHookFailed()) {
                    message = "Error invoking session closing hook.";
                }
                nextStatus = delegateSessionStatus.asSessionStatus();
                break;

            default:
                // Any other delegate state keeps the current session status.
                nextStatus = status;
                break;
        }
        if (nextStatus != status) {
            getLog().info(String.format("Setting status of session (%s) to (%s) because it was (%s) and delegate session is now (%s). Starting hook is (%s)",
                    this.getUri(), nextStatus, status, delegateSessionStatus, startingHookStatus));
        } else {
            getLog().info(String.format("Status of session (%s) unchanged. Currently it is (%s) and delegate session is (%s). Starting hook is (%s)",
                    this.getUri(), status, delegateSessionStatus, startingHookStatus));
        }
        // Reached on every path, so the warning is set to null whenever no case above produced a
        // message.
        this.setWarning(message);
        return nextStatus;
    }

    @Override
    public void close() throws ExecuteException, TagNotFoundException {
        ServiceDetails service = Utils.getDelegateService(this.raldanor, this.getDelegate(), "close");
        try {
            this.executeOnSession(service, "ef:success");
            this.getAuditLog().sessionClosing(this);
        } catch (ExecuteException | TagNotFoundException e) {
            this.getLog().debug(String.format("Failed to close session (%s)", this.session.getUri()), e);
            throw e;
        }
    }

    @Override
    public void updateScreenshot() {
        // Runs only for Running sessions that use custom screenshot retrieval. Any failure is
        // logged at debug level and swallowed, so callers never see it.
        if (this.getStatus() == SessionStatus.Running && this.useCustomScreenshotRetrieval()) {
            ServiceDetails service = Utils.getDelegateService(this.raldanor, this.getDelegate(),
                    "retrieve.screenshot");
            try {
                this.executeOnSession(service, "ef:success");
            } catch (ExecuteException | TagNotFoundException e) {
                this.getLog().debug(String.format("Unable to retrieve screenshot for session (%s)", this.session.getUri()), e);
            }
        }
    }

    @Override
    public void submit() throws ExecuteException, TagNotFoundException {
        try {
            Properties env = raldanor.getEnvironment();

            // Options from the pre-submit hook are appended to the submit options stored in
            // metadata.
            String submitopts = appendPreSubmitHookSubmitOptions(getSubmitOptions());

            // Reuses the service spooler, then adds the session fields under the "interactive_"
            // prefix. cluster, shared root and log level are added only when non-empty, and
            // environment entries with the listed names and prefixes are forwarded.
            Map<String, String> parameters = ServiceParametersBuilder.newHashMap()
                    .reuseSpooler(this.getServiceSpooler())
                    .put("_actionid", "submit")
                    .put("interactive_", "sessionUri", getUri())
                    .put("interactive_", "sessionDir", getSessionDir())
                    .put("interactive_", "remote", getRemoteType())
                    .put("interactive_", "delegate", getDelegate())
                    .put("interactive_", "os", getOS())
                    .put("interactive_", "submitopts", submitopts)
                    .putUnlessEmpty("interactive_", "cluster", getCluster())
                    .putUnlessEmpty("interactive_sharedRoot", env.getProperty("INTERACTIVE_SHARED_ROOT"))
                    .putUnlessEmpty("interactive_loglevel", Utils.getDefaults(env, "loglevel"))
                    .forwardUnlessEmpty("interactive_", env,
                            new String[]{"name", "host", "project", "closeOnExit", "logintimeout"})
                    .forwardPrefix(env, "interactive_", "remote_")
                    .forwardPrefix(env, "interactive_", "delegate_")
                    .forwardPrefix(env, "env_")
                    .build();

            // The remote adds its own metadata to the session and its own entries to the parameter
            // map. This has to happen before the map is copied into the builder below.
            final Remote remote = Remote.getRemote(this.getRemoteType(), null, this.raldanor);
            remote.addMetadataTo(this.session);
            remote.addSubmissionParamsTo(parameters);

            ServiceDetails service = Utils.getDelegateService(this.raldanor, this.getDelegate(), "submit");
            if (service == null) {
                getLog().error(String.format("Missing submit service for delegate manager (%s). " +
                        "Check the (%s) plugin supports such request.", this.getDelegate(), this.getDelegate()));
            }

            // Copies the completed map into a fresh builder, which is the form Utils.execute
            // takes.
            ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap()
                    .putAll(parameters);

            getLog().info(String.format("Submitting delegate session calling (%s) on session (%s)",
                    service.getUri(), this.getUri()));

            // Custom credential updates are turned off before the delegate is invoked.
            this.setUseCustomUpdateCredentials(false);
            Utils.execute(raldanor, service, "ef:success", builder);
            getAuditLog().sessionSubmissionSuccess(this);

        } catch (ExecuteException | TagNotFoundException | RuntimeException e) {
            getLog().error(String.format("Failed delegate session submission for session (%s)", this.getUri()), e);
            this.submissionFailed(e);
            throw e;
        }
    }

    @Override
    protected ServiceDetails serviceFor(String serviceId, boolean custom) {
        ServiceDetails service;
        if (custom) {
            service = Utils.getDelegateService(this.raldanor, this.getDelegate(), serviceId);
        } else {
            service = Utils.getInteractiveService(this.raldanor, serviceId);
        }
        return service;
    }

    @Override
    protected ServiceDetails sessionServiceFor(String serviceId, boolean custom) {
        ServiceDetails service;
        if (custom) {
            service = Utils.getDelegateService(this.raldanor, this.getDelegate(), serviceId);
        } else {
            service = Utils.getInteractiveSessionService(this.raldanor, serviceId);
        }
        return service;
    }

    @Override
    public String getSessionLog() {
        final String log;
        // A custom log reader gets the text from the delegate's "log.data" service. Otherwise the
        // log is read from the interactive-data/session.log file.
        if (this.useCustomLogReader()) {
            ServiceDetails service = Utils.getDelegateService(this.raldanor, this.getDelegate(), "log.data");
            log = executeText(service);
        } else {
            log = readTextFile("interactive-data" + File.separator + "session.log");
        }
        // Only a shortened form of the log is written, and only when debug logging is on.
        if (log != null && getLog().isDebugEnabled()) {
            getLog().debug(ellipsis(log, 80));
        }
        return log;
    }

    @Override
    public String getConnectFile() {
        final String connectFile;
        // Either the delegate's "get.connect.file" service supplies the connect file, or the
        // default path is returned.
        if (useCustomConnectFile()) {
            final ServiceDetails service = Utils.getDelegateService(this.raldanor, this.getDelegate(), "get.connect.file");
            connectFile = this.executeText(service);
        } else {
            connectFile = getDefaultConnectFilePath();
        }
        return connectFile;
    }

    @Override
    public void setGroupGuests(HashMap<String, String> fullAccessUsers, HashMap<String, String> viewOnlyAccessUsers) {
        // Both guest groups are replaced on the session before the delegate's "on.session.share"
        // service is called.
        session.setGroupGuests("interactive-collaborators", fullAccessUsers);
        session.setGroupGuests("interactive-viewers", viewOnlyAccessUsers);

        final ServiceDetails service = Utils.getDelegateService(this.raldanor, this.getDelegate(), "on.session.share");

        getLog().debug(String.format("Updating guests of %s calling service (%s) on session (%s)", this.remote, service.getUri(), this.getUri()));

        // Failures are logged and not rethrown, so the guest groups stay set on the session even
        // if the delegate call fails. A missing tag is logged with its message only, without the
        // stack trace.
        try {
            this.executeOnSession(service, "ef:success");

            getLog().debug(String.format("Updated guests of %s calling service (%s) on session (%s)", this.remote, service.getUri(), this.getUri()));
        } catch (ExecuteException exc) {
            getLog().error(String.format("Updating guests update of %s on session (%s) failed executing service (%s)", this.remote, this.getUri(), service.getUri()), exc);
        } catch (TagNotFoundException exc) {
            getLog().error(String.format("Credentials update of %s on session (%s) failed calling service (%s): %s",
                    this.remote, this.getUri(), service.getUri(), exc.getMessage()));
        }
    }
}
