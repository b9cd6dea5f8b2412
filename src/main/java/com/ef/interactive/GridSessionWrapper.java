/*
 * Tracks an interactive session that runs as a job on a grid scheduler. It keeps the job id,
 * submission timestamp, queue, command, job manager and OS in the session's metadata, so any
 * wrapper built on the same session reads the same state. submit builds service parameters from
 * the environment, runs the job manager's submit service, expects that service to have attached a
 * job id, and registers the job in a job cache. updateStatus takes a JobMap, finds the session's
 * job and maps the job status and the previous session status, plus an is-ready probe when needed,
 * to the next session status, which it hands to the base class transition handling. The close,
 * screenshot, log and connect-file methods each choose between a job-manager-specific service and
 * a default interactive service.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.EfUtils.JobStatus;
import com.ef.EfUtils.SessionStatus;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.SessionUpdater.ForceSessionCheck;
import com.ef.interactive.remotes.Remote;
import com.ef.interactive.utils.Configuration;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * An interactive session based on a grid scheduler.
 */
public class GridSessionWrapper extends AbstractSessionWrapper {

    /**
     * Metadata key for the scheduler job id. submit checks it right after the submit service
     * returns and fails the session if it is still empty, so that service has to write the id
     * under this key.
     */
    static final String INTERACTIVE_SESSION_JOBID = "INTERACTIVE_SESSION_JOBID";

    /**
     * Metadata key for the submission time, stored as decimal milliseconds and read by the Expired
     * grace-period check.
     */
    static final String INTERACTIVE_SESSION_JOBID_TIMESTAMP = "INTERACTIVE_SESSION_JOBID_TIMESTAMP";

    /**
     * Metadata key for the optional queue; submit only sends the queue when it is non-empty.
     */
    static final String INTERACTIVE_SESSION_QUEUE = "INTERACTIVE_SESSION_QUEUE";

    static final String INTERACTIVE_SESSION_COMMAND = "INTERACTIVE_SESSION_COMMAND";

    private static final String MULTICLUSTER_EXECUTION_HOST_MATCHER = "";
    
    /**
     * Sets only the session type; unlike the five-argument constructor, it writes no job manager,
     * OS or remote type metadata.
     */
    GridSessionWrapper(ScriptletEnvironment raldanor, SpoolerDetails spooler) {

        super(raldanor, spooler, SessionType.Grid);

    }

    /**
     * Writes job manager, OS and remote type into session metadata after delegating, so the
     * getters, submit and the service lookups can read them later.
     */
    GridSessionWrapper(ScriptletEnvironment raldanor, SpoolerDetails spooler, String jobmanager, String os,
            String remote) {

        this(raldanor, spooler);

        setJobManager(jobmanager);

        setOs(os);
        
        setRemoteType(remote);

    }

    /**
     * Returns 0 when the value is missing or is not a number. With 0, the Expired grace check
     * measures the current time against the epoch, which is far beyond any int grace period, so
     * the session is closed.
     */
    private long getJobIdTimestamp() {
        String timestampStr = session.getMetadata(INTERACTIVE_SESSION_JOBID_TIMESTAMP);

        long timestamp = 0;

        if (!  EfUtils.isVoid(timestampStr)) {
            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (NumberFormatException exc) {
                getLog().error(String.format("Invalid job id timestamp (%s) for session (%s)", timestampStr,
                        session.getUri()));
            }
        }

        return timestamp;
    }

    public String getJobId() {

        return session.getMetadata(INTERACTIVE_SESSION_JOBID);

    }

    void setJobId(String jobid) {

        session.setMetadata(INTERACTIVE_SESSION_JOBID, jobid);

    }

    /**
     * Stored as a decimal string; getJobIdTimestamp parses it back.
     */
    private void setJobIdTimestamp(long jobidTimestamp) {
        session.setMetadata(INTERACTIVE_SESSION_JOBID_TIMESTAMP, String.valueOf(jobidTimestamp));

    }

    
    public void setQueue(String queue) {

        session.setMetadata(INTERACTIVE_SESSION_QUEUE, queue);

    }

    public String getQueue() {

        return session.getMetadata(INTERACTIVE_SESSION_QUEUE);

    }
    
    
    public void setCommand(String command) {

        session.setMetadata(INTERACTIVE_SESSION_COMMAND, command);

    }

    
    public String getCommand() {

        return session.getMetadata(INTERACTIVE_SESSION_COMMAND);

    }

    
    private void setJobManager(String jobmanager) {

        session.setMetadata("INTERACTIVE_SESSION_JOBMANAGER", jobmanager);

    }

    public String getJobManager() {

        return session.getMetadata("INTERACTIVE_SESSION_JOBMANAGER");

    }

    public String getOs() {

        return session.getMetadata("INTERACTIVE_SESSION_OS");

    }

    private void setOs(String os) {

        session.setMetadata("INTERACTIVE_SESSION_OS", os);

    }

    /**
     * True once a job id exists or the status has left Pending. Inside updateStatus the job id
     * test that comes before it already makes this true.
     */
    private boolean inited() {

        return !EfUtils.isVoid(getJobId()) || getStatus() != SessionStatus.Pending;

    }

    /**
     * Only sessions that have a job id, that this caller may write and that are not frozen are
     * updated; the rest are left untouched. A null next status means the status is unchanged and
     * is passed on as is. The screenshot check runs after the status change, so it sees the new
     * status.
     */
    void updateStatus(JobMap jobMap, ForceSessionCheck forceSessionCheck, long timestamp) {        
        
        getLog().debug(String.format("Updating status of grid session (%s), current status (%s)", getJobId(), getStatus()));

        /* Skip jobless pending sessions */

        if (!  EfUtils.isVoid(getJobId()) && inited() && session.checkWriteAuthorization() && ! isFrozen()) {

            // The lookup key includes cluster and job manager as well as the id, so the same id on
            // different clusters or managers stays distinct.
            JobWrapper job = jobMap.getJob(getJobId(), getCluster(), getJobManager());

            SessionStatus nextStatus = calculateNextStatus(job, forceSessionCheck);

            // Read before setStatus so the transition handler receives both the old and the new
            // status.
            SessionStatus oldStatus = getStatus();

            setStatus(nextStatus, timestamp);

            manageStatusTransition(oldStatus, nextStatus, computeExecutionHost(job.getExecutionHost()));

            checkScreenshot();

        }
    }

    /**
     * When the host is non-empty and matches MULTICLUSTER_EXECUTION_HOST_MATCHER as a whole-string
     * regular expression, only the part before the first '@' is kept, for example "node7@siteB"
     * becomes "node7". Otherwise the value is returned unchanged, including null.
     */
    String computeExecutionHost(String executionHost) {
        /* Exec host could be null if the job is queued */
        if (! EfUtils.isVoid(executionHost) && executionHost.matches(MULTICLUSTER_EXECUTION_HOST_MATCHER)) {
            return executionHost.split("@")[0];
        } else {
            return executionHost;
        }
    }

    /**
     * Three paths. An Unknown job maps from the job status alone, with no previous status. A
     * Running job on a session in Error, Pending, Starting, Suspended or Closed, or any job when
     * the force flag is True, first probes the session for readiness. Every other case maps from
     * the job and previous statuses. A null result means no change.
     */
    private SessionStatus calculateNextStatus(JobWrapper job, ForceSessionCheck forceSessionCheck) {

        SessionStatus nextStatus, previousStatus;

        final JobStatus jobStatus = job.getStatus();

        if (requiresPreviousSessionStatus(jobStatus)) {

            previousStatus = getStatus();

            // A forced check also probes sessions whose job is not Running; the probe result then
            // feeds the three-argument mapping.
            if (forceSessionCheck == ForceSessionCheck.True || requiresSessionReadyCheck(jobStatus, previousStatus)) {

                // Running job on a Closed session: both hook statuses are reset to Unknown so
                // earlier hook results do not carry over to the revived session.
                if (isRevived(jobStatus, previousStatus)) {
                    resetFromRevival();
                }

                Boolean isSessionReady;

                try {

                    if (EfUtils.isVoid(job.getExecutionHost())) {
                        /*
                         * Even if running, the job could not have an exec host yet. Just ignore the running status.
                         */
                        isSessionReady = null;

                    } else {

                        isSessionReady = retrieveIsSessionReady();

                    }

                    // A null probe result, from a missing execution host or a missing ready
                    // attribute, leaves the status unchanged.
                    if (isSessionReady != null) {


                        if (isSessionReady) {
                            // The starting hook is invoked before the mapping, which reads the
                            // hook's completed and failed state.
                            execStartingHook();
                        }

                        nextStatus = nextSessionStatus(jobStatus, previousStatus, isSessionReady);

                    } else {
                        nextStatus = null;
                    }

                } catch (ExecuteException | TagNotFoundException e) {

                    // Probe failures are logged as warnings and leave the status unchanged instead
                    // of aborting the update.
                    getLog().warn(String.format("Error invoking is.session.ready on session (%s)", session.getUri()), e);

                    nextStatus = null;

                }

            } else {

                nextStatus = nextSessionStatus(jobStatus, previousStatus);

            }

        } else {

            // Unknown job status: previousStatus stays null, which also turns off the recheck
            // below.
            nextStatus = nextSessionStatus(jobStatus);

            previousStatus = null;

        }

        // Re-reads the stored status. If it changed while the next status was being computed, null
        // is returned so the concurrent change is not overwritten. For example, the status was
        // read as Running, but the refresh shows Closing, so no change is made.
        if (recheck(jobStatus, previousStatus)) {

            SessionStatus uptodateStatus = refreshAndGetStatus();

            this.getLog().info(
                    String.format(
                            "Session (%s) was rechecked, job status is (%s), previous status (%s) and uptodate status (%s)",
                            getUri(), jobStatus, previousStatus, uptodateStatus));

            if (previousStatus != uptodateStatus) {

                return null;

            }

        }

        return nextStatus;

    }

    /**
     * Runs is.session.ready and reads the ready attribute of the ia:session element.
     * Boolean.valueOf gives TRUE for "true" in any letter case, FALSE for any other text, and the
     * method returns null when the attribute is missing.
     */
    private Boolean retrieveIsSessionReady() throws ExecuteException, TagNotFoundException {

        // useCustomIsReady picks the job manager's own is.session.ready over the default
        // interactive one.
        final Element sessionElement = executeOnSession(serviceFor("is.session.ready", useCustomIsReady()), "ia:session");

        Boolean isSessionReady;

        if (sessionElement.hasAttribute("ready")) {

            isSessionReady = Boolean.valueOf(sessionElement.getAttribute("ready"));

        } else {

            isSessionReady = null;

        }

        return isSessionReady;

    }

    /**
     * Returns true only when the job is Pending, Running, Interrupted, Suspended, Unknown or
     * Zombie and the previous session status is Pending, Starting, Running, Suspended, Closing or
     * Error. A null previous status always returns false.
     */
    private boolean recheck(JobStatus jobStatus, SessionStatus previousStatus) {

        this.getLog().debug(
                String.format(
                        "Calculating recheck for session (%s), jobstatus (%s), previous status (%s)",
                        getUri(), jobStatus, previousStatus));

        /* No previous status is known for jobs in Unknown status */
        if (previousStatus == null) {
            return false;
        }

        switch (jobStatus) {

        case Pending:

        case Running:

        case Interrupted:

        case Suspended:

        case Unknown:

        case Zombie:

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

    /**
     * Only valid for the Unknown job status, which the assert enforces. The null previous status
     * is harmless because the Unknown branch never switches on it.
     */
    private SessionStatus nextSessionStatus(JobStatus jobStatus) {

        assert ! requiresPreviousSessionStatus(jobStatus);

        return nextSessionStatus(jobStatus, null, null);

    }

    /**
     * For cases that need no readiness probe. The null ready flag counts as not ready, so a
     * Running job keeps a Running session unchanged instead of moving it to Closing.
     */
    @VisibleForTesting
    SessionStatus nextSessionStatus(JobStatus jobStatus, SessionStatus previousSessionStatus) {

        assert ! requiresSessionReadyCheck(jobStatus, previousSessionStatus);

        return nextSessionStatus(jobStatus, previousSessionStatus, null);

    }
    
    /**
     * Maps job status and previous session status to the next session status, with null meaning
     * unchanged. It also sets or clears the session warning. The previous status must be non-null
     * for the Pending, Exit, Zombie, Expired, Interrupted and Running job statuses, because their
     * nested switches dereference it.
     */
    @VisibleForTesting
    SessionStatus nextSessionStatus(JobStatus jobStatus, SessionStatus status, Boolean isSessionReady) {

        // The starting hook status is evaluated up front and used only in the log messages.
        String startingHookStatus = evaluateStartingHookStatus().name();
        
        this.getLog().debug(
                String.format(
                        "Calculating next session status for session (%s), with job status (%s), previous session status (%s), is ready flag (%s) and starting hook status (%s)",
                        getUri(), jobStatus, status, isSessionReady, startingHookStatus));

        SessionStatus nextStatus;
        // Stays null unless a case sets it, so setWarning at the end receives null when there is
        // nothing to report.
        String message = null;
        
        // Running needs both conditions. For example, if the session is ready but the starting
        // hook is still going, a Pending session becomes Starting and a Starting session stays
        // unchanged.
        final boolean sessionReadyAndStartingHookCompleted = Boolean.TRUE.equals(isSessionReady) && hasStartingHookCompleted();
        final boolean sessionReadyAndStartingHookFailed = Boolean.TRUE.equals(isSessionReady) && hasStartingHookFailed();

        switch (jobStatus) {

        // An Error or Suspended session whose job went back to Pending returns to Pending.
        // Terminal sessions stay as they are and only report a failed closing hook.
        case Pending:

            switch (status) {

            case Error:

            case Suspended:
                nextStatus = SessionStatus.Pending;
                break;

            case Failed:

            case Closed:
                if (isClosingHookFailed()) {
                    message = "Error invoking session closing hook.";
                }
                nextStatus = null;
                break;

            default:
                nextStatus = null;
                break;

            }
            break;

        // A job that exits under an active session fails the session. The same exit while Closing
        // counts as a normal close.
        case Exit:

            switch (status) {

            case Pending:

            case Starting:

            case Running:

            case Suspended:

            case Error:

                nextStatus = SessionStatus.Failed;
                break;

            case Closing:
                nextStatus = SessionStatus.Closed;
                break;

            case Failed:

            case Closed:
                if (isClosingHookFailed()) {
                    message = "Error invoking session closing hook.";
                }
                nextStatus = null;
                break;

            default:
                nextStatus = null;
                break;

            }
            break;

        case Done:

            // Any session not already Closed becomes Closed, including a Failed one.
            nextStatus = status == SessionStatus.Closed ? //
                    null //
                    : SessionStatus.Closed
                    ;

            break;

        case Zombie:

            // A Zombie job puts any active or closing session into Error.
            switch (status) {

            case Pending:

            case Starting:

            case Running:

            case Suspended:

            case Closing:
                nextStatus = SessionStatus.Error;
                break;

            case Failed:

            case Closed:
                nextStatus = null;
                if (isClosingHookFailed()) {
                    message = "Error invoking session closing hook.";
                }
                break;

            default:
                nextStatus = null;
                break;

            }
            break;            

        case Expired:

            // An expired job closes a started session at once. A Pending or Closing session waits
            // out the grace period first, and an Error session becomes Failed.
            switch (status) {

            case Starting:

            case Running:

            case Suspended:

                nextStatus = SessionStatus.Closed;
                break;

            case Pending:

            case Closing: {

                // The configured grace period is in seconds and is converted to milliseconds. With
                // 60 seconds, a job submitted 30 s ago leaves the status unchanged, while one
                // submitted 90 s ago closes the session.
                int gracePeriod = Configuration.getDefaultNewJobGracePeriod(raldanor) * 1000;

                if (System.currentTimeMillis() - getJobIdTimestamp() <= gracePeriod) {
                    nextStatus = null;
                } else {
                    nextStatus = SessionStatus.Closed;
                }
                break;
            }

            case Error:

                nextStatus = SessionStatus.Failed;
                break;

            case Failed:

            case Closed:
                if (isClosingHookFailed()) {
                    message = "Error invoking session closing hook.";
                }
                nextStatus = null;
                break;

            default:
                nextStatus = null;
                break;

            }
            break;

        case Interrupted:

            // An interrupted job suspends the session from Running, Pending, Starting or Error.
            switch (status) {

            case Running:

            case Pending:

            case Starting:

            case Error:
                nextStatus = SessionStatus.Suspended;
                break;

            case Failed:

            case Closed:
                if (isClosingHookFailed()) {
                    message = "Error invoking session closing hook.";
                }
                nextStatus = null;                
                break;

            default:
                nextStatus = null;
                break;

            }
            break;

        case Suspended:

            // Suspended whatever the previous status, even Closed or Failed.
            nextStatus = SessionStatus.Suspended;

            break;

        case Running:

            switch (status) {

            case Suspended:

            case Pending:
                // A resumed or newly started job shows Running only once the session is ready and
                // the starting hook has completed; until then it shows Starting.
                nextStatus = sessionReadyAndStartingHookCompleted ? // 
                        SessionStatus.Running
                        : SessionStatus.Starting
                        ;
                if (sessionReadyAndStartingHookFailed) {
                    message = "Error invoking session starting hook.";
                }                
                break;
             
            case Starting:

            case Error:
                // Stays Starting or Error, returning null, until readiness and the starting hook
                // both succeed.
                nextStatus = sessionReadyAndStartingHookCompleted ? // 
                        SessionStatus.Running
                        : null;
                if (sessionReadyAndStartingHookFailed) {
                    message = "Error invoking session starting hook.";
                }
                break;

            case Running:
                /*
                 * If the job is running and the interactive session is not ready, we mark it as closing
                 */
                nextStatus = Boolean.FALSE.equals(isSessionReady) ? SessionStatus.Closing : null;
                break;

            case Closed:
                
                // A Closed session whose job is running again is revived.
                nextStatus = sessionReadyAndStartingHookCompleted ? // 
                        SessionStatus.Running
                        : SessionStatus.Starting;
                // The revived session gets the "forever" TTL.
                session.setTTL("forever");
                if (sessionReadyAndStartingHookFailed) {
                    message = "Error invoking session starting hook.";
                }
                break;

            case Failed:

                if (isClosingHookFailed()) {
                    message = "Error invoking session closing hook.";
                }                
                nextStatus = null;
                break;
                
            default:
                nextStatus = null;
                break;

            }
            break;

        case Unknown:

            // The status is left as is, but the user is warned through the session warning.
            message = "Session job status is unknown. You may experience problems connecting to this session.";
            
            this.getLog().warn(String.format("Session (%s) has job id (%s) in Unknown status. No changes will be done to session status (%s).", getUri(), getJobId(), status));

            nextStatus = null;
            break;

        default:

            // Job statuses not listed above keep the current status, returning it non-null rather
            // than null.
            nextStatus = status;
            break;

        }

        if (nextStatus != null) {

            getLog().info(
                    String.format(
                            "Setting status of session (%s) to (%s) because it was (%s) and job is now (%s), is ready (%s) and starting hook (%s)",
                            getUri(), nextStatus, status, jobStatus, isSessionReady, startingHookStatus));
        } else {

            getLog().info(
                    String.format("Status of session (%s) unchanged. Currently it is (%s) and job is (%s), is ready (%s) and starting hook (%s)",
                            getUri(), status, jobStatus, isSessionReady, startingHookStatus));

        }
        
        setWarning(message);

        return nextStatus;

    }

    /**
     * The readiness probe is only required for a Running job on a session that is not yet, or no
     * longer, confirmed as Running or Closing.
     */
    private boolean requiresSessionReadyCheck(JobStatus jobStatus, SessionStatus status) {

        if (jobStatus == JobStatus.Running) {

            return status == SessionStatus.Error
                    || status == SessionStatus.Pending
                    || status == SessionStatus.Starting
                    || status == SessionStatus.Suspended
                    || status == SessionStatus.Closed;
        }

        return false;

    }

    private boolean isRevived(JobStatus jobStatus, SessionStatus status) {
        return jobStatus == JobStatus.Running && status == SessionStatus.Closed;
    }

    private void resetFromRevival() {
        setStartingHookStatusMetadata(HookStatus.Unknown.name());        
        setClosingHookStatusMetadata(HookStatus.Unknown.name());
    }

    /**
     * Only the Unknown job status is mapped without the previous session status.
     */
    private boolean requiresPreviousSessionStatus(JobStatus jobStatus) {

        return jobStatus != JobStatus.Unknown;

    }

    /**
     * A null job id closes the session directly and records it in the audit log. Otherwise the job
     * manager's close service runs and only the closing step is audited; the status itself is not
     * changed here. The Exit and Done mappings later move a Closing session to Closed. Service
     * failures are logged at debug level and rethrown.
     */
    @Override
    public void close() throws ExecuteException, TagNotFoundException {

        // Only null takes this path; an empty job id still calls the close service.
        if (getJobId() == null) {

            getLog().warn(
                    String.format("No job ID associated to session (%s). Forcing session close.", getUri()));

            setStatus(SessionStatus.Closed, System.currentTimeMillis());
            
            getAuditLog().sessionClosed(this);
            
        } else {

            final ServiceDetails service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(), "close");

            try {

                executeOnSession(service, "ef:success");

                getAuditLog().sessionClosing(this);
                
            } catch (ExecuteException | TagNotFoundException e) {

                this.getLog().debug(String.format("Failed to close session (%s)", session.getUri()),
                        e);

                throw e;

            }
        }

    }

    @Override
    public void updateScreenshot() {

        // Screenshots are taken only for Running sessions that use custom retrieval. Failures are
        // logged at debug level and ignored.
        if (getStatus() != SessionStatus.Running || ! useCustomScreenshotRetrieval()) {
            return;
        }

        final ServiceDetails service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(),
                "retrieve.screenshot");

        try {

            executeOnSession(service, "ef:success");

        } catch (ExecuteException | TagNotFoundException e) {

            getLog().debug(String.format("Unable to retrieve screenshot for session (%s)", session.getUri()), e);

        }

    }

    @Override
    public void submit() throws ExecuteException, TagNotFoundException {

        try {

            final Properties env = this.raldanor.getEnvironment();

            // Default submit options for the OS and job manager, extended by the pre-submit hook's
            // options.
            String submitopts = appendPreSubmitHookSubmitOptions(Utils.getDefaults(env, "submitopts", getOs(), getJobManager()));

            // Session identity and placement are always sent. Cluster, queue, shared root,
            // options, canary process and log level are added only when non-empty, and the listed
            // environment properties are forwarded under the interactive_ prefix.
            final Map<String, String> parameters = ServiceParametersBuilder.newHashMap() //
                    .reuseSpooler(getServiceSpooler()) //
                    .put("_actionid", "submit") //
                    .put("interactive_", "sessionUri", getUri()) //
                    .put("interactive_", "sessionDir", getSessionDir()) //
                    .put("interactive_", "remote", getRemoteType()) //
                    .put("interactive_", "os", getOs()) //
                    .put("interactive_", "jobmanager", getJobManager()) //
                    .putUnlessEmpty("interactive_", "cluster", getCluster()) //
                    .putUnlessEmpty("interactive_", "queue", getQueue()) //
                    .putUnlessEmpty("interactive_sharedRoot", env.getProperty("INTERACTIVE_SHARED_ROOT")) //
                    .putUnlessEmpty("interactive_submitopts", submitopts) //
                    .putUnlessEmpty("interactive_canaryprocess", Utils.getDefaults(env, "canaryprocess", getOs())) //
                    .putUnlessEmpty("interactive_loglevel", Utils.getDefaults(env, "loglevel")) //
                    .forwardUnlessEmpty(
                            "interactive_", //
                            env, //
                            "name", //
                            "host", //
                            "project", //
                            "closeOnExit", //
                            "logintimeout", //
                            "cwd", //
                            "commandfile", //    
                            "command"
                    ) //
                    .forwardPrefix(env, "interactive_", "remote_") //
                    .forwardPrefix(env, "env_") //
                    .build() //
                    ;

            // The remote type can add its own session metadata and submission parameters before
            // the service is looked up.
            final Remote remote = Remote.getRemote(getRemoteType(), getOs(), raldanor);

            remote.addMetadataTo(session);

            remote.addSubmissionParamsTo(parameters);

            final ServiceDetails service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(), "submit");

            if (service == null) {
                this.getLog()
                        .error(String
                                .format("Missing submit service for job manager (%s) on OS (%s). Check the (%s) plugin supports such request.",
                                        getJobManager(), getOs(), getJobManager()));
            }

            // Copies the parameters, including those the remote added, into the builder passed to
            // the submit service.
            ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap().putAll(parameters);

            this.getLog().info(String.format("Submitting interactive job calling (%s) on session (%s)", service.getUri(), getUri()));

            setUseCustomUpdateCredentials(false);

            // Recorded before the service runs, so the Expired grace period counts from the start
            // of submission.
            setJobIdTimestamp(System.currentTimeMillis());

            Utils.execute(raldanor, service, "ef:success", builder);

            // The submit service is expected to store the job id in session metadata; an empty id
            // fails the session.
            if (EfUtils.isVoid(getJobId())) {

                /* The job launcher didn't set a job attached to the session. */

                this.getLog()
                        .error(String
                                .format("No job was attached to session (%s) from service (%s). Marking session as failed.",
                                        getUri(), service.getUri()));

                fail("No job attached to session by job.");

            } else {

                /* Add the job to the job cache */

                try {

                    // A cache failure is only logged; the submission still counts as successful
                    // and is audited.
                    addOrUpdateJobInCache(getJobId(), getCluster(), getJobManager(), getUri());

                } catch (Exception e) {
                    this.getLog().warn(
                            String.format(
                                    "Unable to add interactive job to job cache: job ID (%s), cluster (%s), job manager (%s), session (%s)",
                                    getJobId(), getCluster(), getJobManager(), getUri()), e);
                }
                
                getAuditLog().sessionSubmissionSuccess(this);

            }

        } catch (ExecuteException |TagNotFoundException |RuntimeException e) {

            // Marks the submission as failed before rethrowing, so the caller still sees the
            // original exception.
            this.getLog().error(String.format("Failed interactive job submission for session (%s)", getUri()), e);

            submissionFailed(e);

            throw e;

        }

    }

    @Override
    protected ServiceDetails serviceFor(String serviceId, boolean custom) {
        final ServiceDetails service;
        if (custom) {
            service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(), serviceId);
        } else {
            service = Utils.getInteractiveService(raldanor, serviceId);
        }
        return service;
    }

    @Override
    protected ServiceDetails sessionServiceFor(String serviceId, boolean custom) {
        final ServiceDetails service;
        if (custom) {
            service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(), serviceId);
        } else {
            service = Utils.getInteractiveSessionService(raldanor, serviceId);
        }
        return service;
    }

    @Override
    public String getSessionLog() {

        final String log;

        if (useCustomLogReader()) {
            final ServiceDetails service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(),
                    "log.data");

            log = executeText(service);

        } else {

            log = readTextFile("interactive-data" + File.separator + "session.log");

        }

        if (log != null && getLog().isDebugEnabled()) {
            getLog().debug(ellipsis(log, 80));

        }

        return log;

    }

    @Override
    public String getConnectFile() {

        final String connectFile;

        if (useCustomConnectFile()) {

            final ServiceDetails service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(),
                    "get.connect.file");

            connectFile = executeText(service);
        } else {

            connectFile = getDefaultConnectFilePath();

        }

        return connectFile;
    }

    /**
     * Registers the job under its id and grid; the cluster is sent only when non-empty. submit
     * passes the session URI as spoolerUri.
     */
    private void addOrUpdateJobInCache(String jobid, String cluster, String grid, String spoolerUri) {
        final Map<String, String> parameters = ServiceParametersBuilder.newHashMap() //
                .put("jobids", jobid) //
                .put("grid", grid) //
                .putUnlessEmpty("cluster", cluster) //
                .put("spoolerUri", spoolerUri)
                .build();
        raldanor.execute("//com.raldanor.grid/jobcache.add.or.update", parameters);
    }

}
