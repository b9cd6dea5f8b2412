package com.ef.grid.jobcache.scriptlets;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.grid.AbstractGridScriptlet;
import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.GridError;
import com.ef.grid.jobcache.GridParseErrorException;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobParser;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.QueueList;
import com.ef.grid.jobcache.QueueParser;
import com.ef.notifications.service.NotificationService;
import com.ef.notifications.service.NotificationServiceException;
import com.ef.notifications.service.NotificationServiceParameters;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.owasp.encoder.Encode;

/**
 * Base for the job cache scriptlets: it calls the backend procache services for jobs and queues,
 * turns the results into GridML, records grid errors in the cache and sends job status
 * notifications. All settings are read through getProperty.
 */
abstract class AbstractJobcacheScriptlet extends AbstractGridScriptlet {

    /**
     * Takes two %s values, grid then cluster. The tag is left unterminated so that the open form
     * below can add ">\n" to it.
     */
    protected static final String GRIDML_JOB_LIST_TAG = "<grid:job-list type=\"%s\" cluster=\"%s\" xmlns:grid=\"http://www.raldanor.com/2000/GRID\"";
    protected static final String GRIDML_JOB_LIST_OPEN_TAG = GRIDML_JOB_LIST_TAG + ">\n";
    protected static final String GRIDML_JOB_LIST_CLOSED_TAG = "</grid:job-list>\n";

    protected static final String GRID_USE_JOBCACHE = "GRID_USE_JOBCACHE";

    protected static final String GRID_JOBCACHE_UPDATE_BATCH_SIZE = "GRID_JOBCACHE_UPDATE_BATCH_SIZE";

    protected static final String GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES = "GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES";

    protected static final String GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES = "GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES";

    protected static final String GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS = "GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS";

    protected static final String GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES = "GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES";

    protected static final String GRID_JOBCACHE_LIST_JOBS_SID = "GRID_JOBCACHE_LIST_JOBS_SID";
    protected static final String GRID_JOBCACHE_JOB_INFO_SID = "GRID_JOBCACHE_JOB_INFO_SID";
    protected static final String GRID_XML_PLUGINS = "GRID_XML_PLUGINS";

    /**
     * The defaults are in the unit named by the setting. The getters scale them with MIN_TO_MSEC
     * (60,000) or SEC_TO_MSEC (1,000).
     */
    protected static final long DEFAULT_GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES = 30L;
    protected static final long DEFAULT_GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES = 60L;
    protected static final long DEFAULT_GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS = 60L;
    protected static final long DEFAULT_GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES = 2L;

    protected static final String GRID_NOTIFY_JOB_STATUSES = "GRID_NOTIFY_JOB_STATUSES";

    protected static final String GRID_JOBCACHE_SPOOLER_HAS_JOBS = "GRID_JOBCACHE_SPOOLER_HAS_JOBS";
    protected static final String EF_SPOOLER_STATUS = "EF_SPOOLER_STATUS";
    protected static final String EF_SPOOLER_REQUIRE_STATUS = "EF_SPOOLER_REQUIRE_STATUS";

    protected static final String PARAM_JOBID = "jobid";
    protected static final String PARAM_GRID = "grid";
    protected static final String PARAM_CLUSTER = "cluster";
    protected static final String PARAM_SPOOLER_URI = "spoolerUri";
    protected static final String PARAM_USER = "user";
    protected static final long MIN_TO_MSEC = 60L * 1000L;
    protected static final long SEC_TO_MSEC = 1L * 1000L;
    // Number of jobids threshold under which JobInfo will be executed
    // Above, list jobs will be executed
    private static final int JOB_INFO_EXECUTE_THRESHOLD = 1;


    protected AbstractJobcacheScriptlet(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * The DB settings and the batch size are re-read on every call. The only caller shown uses the
     * result in try-with-resources.
     */
    protected final JobcacheManager createJobcacheManager() throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {
        final String dbUrl = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_URL);
        final String dbCustomDriver = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_DRIVER);
        final String user = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_NAME);
        final String pass = raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_PASSWORD);
        return JobcacheManager.getInstance(dbUrl, dbCustomDriver, user, pass, getUpdateBatchSize());
    }

    /**
     * Check if the jobcache is enabled
     *
     * @return true if jobcache is enabled
     */
    protected boolean isCacheEnabled() {
        // parseBoolean returns false for an unset value or anything other than "true" in any case,
        // so the cache is off unless it is set explicitly.
        return Boolean.parseBoolean(getProperty(GRID_USE_JOBCACHE));
    }

    /**
     * Returns the configured update batch size or a default value if a wrong
     * configuration is provided
     *
     * @return the update batch size
     */
    protected final long getUpdateBatchSize() {
        // getLongProperty already maps a missing or non-numeric value to 50. This check also
        // replaces 0 and negative values, which it does not reject.
        long batchSize = getLongProperty(GRID_JOBCACHE_UPDATE_BATCH_SIZE, 50L);
        if (batchSize <= 0L) {
            getLog().warn(
                    String.format("Invalid configuration for parameter (%s): " +
                            "value (%d) must be greater than 0. Using default (%d)",
                            GRID_JOBCACHE_UPDATE_BATCH_SIZE,
                            batchSize,
                            50L));
            batchSize = 50L;
        }
        return batchSize;
    }

    /**
     * Returns the configured hideTimeout (converted in milliseconds) or a
     * default value if a wrong configuration is provided
     *
     * @return the hideTimeout in milliseconds
     */
    protected final long getJobHideTimeoutMillis() {
        // Only a missing or non-numeric value falls back to the default; there is no range check.
        // The default of 30 minutes gives 1,800,000 ms.
        return getLongProperty(GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES,
                DEFAULT_GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES) * MIN_TO_MSEC;
    }

    /**
     * Returns the configured destroyTimeout (converted in milliseconds) or a
     * default value if a wrong configuration is provided
     *
     * @return the destroyTimeout in milliseconds
     */
    protected final long getJobDestroyTimeoutMillis() {
        // The default of 60 minutes gives 3,600,000 ms.
        return getLongProperty(GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES,
                DEFAULT_GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES) * MIN_TO_MSEC;
    }

    /**
     * Returns the configured errorTimeout (converted in milliseconds) or a
     * default value if a wrong configuration is provided
     *
     * @return the errorTimeout in milliseconds
     */
    protected final long getGridErrorTimeoutMillis() {
        // This setting is in seconds, not minutes. The default of 60 gives 60,000 ms.
        return getLongProperty(GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS,
                DEFAULT_GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS) * SEC_TO_MSEC;
    }

    /**
     * Returns the set of XML plugins grid names
     *
     * @return a set of XML plugins grid names
     */
    protected final Set<String> getXmlPlugins() {
        // The list is comma-separated and entries are trimmed. Duplicates collapse, and an unset
        // property gives an empty set. For example "pbs, lsf" gives {"pbs", "lsf"}. It is
        // re-parsed on every procache call.
        final Set<String> plugins = new HashSet<>();
        String pluginsProp = getProperty(GRID_XML_PLUGINS);
        if (pluginsProp != null) {
            for (String plugin : pluginsProp.split(",")) {
                if (!EfUtils.isVoid(plugin)) {
                    plugins.add(plugin.trim());
                }
            }
        }
        return plugins;
    }

    /**
     * Returns a long configured value or a default value if the configuration is
     * wrong
     *
     * @param propertyName - the configuration property name
     * @param defaultValue - the default value
     * @return the configuration value if valid, defaultValue otherwise
     */
    protected final long getLongProperty(String propertyName, long defaultValue) {
        // An unset or void value keeps the default without logging. An unparsable value logs an
        // error and also keeps the default. Range checks are left to the callers.
        long value = defaultValue;
        String valueStr = getProperty(propertyName);
        try {
            if (!EfUtils.isVoid(valueStr)) {
                value = Long.parseLong(valueStr);
            }
        } catch (NumberFormatException nfe) {
            getLog().error(
                    String.format("Wrong configuration for parameter (%s), value (%s). " +
                            "Using default (%d)",
                            propertyName,
                            valueStr,
                            defaultValue));
        }
        return value;
    }

    /**
     * Returns the gridml stream for a given joblist obtained from cache
     *
     * @param jobs        - the list of Job objects
     * @param joblistSB   - the StringBuilder containing the gridML
     * @param grid        - the gridml job type
     * @param cluster     - the gridml job cluster
     * @return the joblist GridML string
     */
    protected String toGridML(List<Job> jobs, StringBuilder joblistSB, String grid, String cluster) {

        // The caller may have already put a job-list tag in joblistSB.
        // A self-closed job-list tag is replaced by a new open tag when there are jobs to emit
        boolean isClosedJoblistTag = joblistSB.indexOf("/>") > 0;
        // if we were not given any partial markup to deal with, then we should be emitting an open and closing job-list tag
        boolean emitJoblistOpenTag = joblistSB.length() == 0 || isClosedJoblistTag && !jobs.isEmpty();
        // The "/>" test looks anywhere after the first character, so joblistSB must hold nothing
        // but a job-list start tag. The cases are: empty buffer → open tag, jobs, close tag (even
        // with no jobs). Self-closed tag and no jobs → returned unchanged. Self-closed tag and
        // jobs → replaced by a new open tag, then jobs and close tag. Caller's open tag → jobs and
        // close tag appended.
        boolean emitJoblistEndTag = emitJoblistOpenTag || !isClosedJoblistTag;


        if (emitJoblistOpenTag) {
            // This drops the caller's self-closed tag, including its attributes. The new tag takes
            // grid and the resolved cluster.
            joblistSB.delete(0, joblistSB.length());

            // In case cluster parameters are not defined but we have jobs,
            // use first job cluster
            final String targetCluster = EfUtils.isVoid(cluster) && !jobs.isEmpty() ?
                    jobs.get(0).getClusterId() :
                    cluster;
            // Both values are escaped for an XML attribute, so quotes or ampersands in them cannot
            // break the tag.
            joblistSB.append(
                    String.format(GRIDML_JOB_LIST_OPEN_TAG,
                            Encode.forXmlAttribute(grid),
                            Encode.forXmlAttribute(targetCluster)));
        }

        // Each job's GridML is appended verbatim, one per line. Nothing is written between the
        // tags when the list is empty.
        if (!jobs.isEmpty()) {
            joblistSB.append("\n");
            for (Job job : jobs) {
                joblistSB.append(job.getGridML()).append('\n');
            }
            // The hook runs only when there are jobs. It always runs before the close tag, so
            // anything it appends ends up inside the job-list.
            addExtraTagsAfterJoblist(jobs, joblistSB);
        }

        if (emitJoblistEndTag) {
            joblistSB.append(GRIDML_JOB_LIST_CLOSED_TAG);
        }
        return joblistSB.toString();
    }

    /**
     * Converts a QueueList object to the corresponding GridML string
     *
     * @param queuelist a QueueList object
     * @return the GridML string corresponding to the QueueList object
     * @throws JobcacheException on error during the conversion
     */
    protected String toGridML(QueueList queuelist) throws JobcacheException {
        return QueueParser.marshal(queuelist);
    }

    /**
     * Invokes the JobsSpecific procache for getting a joblist. The procache arguments
     * are set to "grid" and "cluster".
     *
     * @param serviceUri The procache service URI
     * @param grid       The submit action grid parameter
     * @param cluster    The submit action cluster parameter
     * @return the list of Job instances
     * @throws JobcacheException
     * @throws GridParseErrorException
     */
    protected List<Job> invokeJobsProcache(String serviceUri, String grid, String cluster)
            throws JobcacheException, GridParseErrorException {
        // The raw-XML builder is a throwaway here; callers of this overload get only the parsed
        // jobs.
        return invokeJobsProcache(serviceUri, grid, cluster, new StringBuilder());
    }

    /**
     * Invokes the JobsSpecific procache for getting a joblist. The procache arguments
     * are set to "grid" and "cluster".
     *
     * @param serviceUri The procache service URI
     * @param grid       The submit action grid parameter
     * @param cluster    The submit action cluster parameter
     * @param joblistRoot StringBuilder which, after parsing is complete,
     *                 will contain the joblist raw XML
     * @return the list of Job instances
     * @throws JobcacheException
     * @throws GridParseErrorException
     */
    protected List<Job> invokeJobsProcache(String serviceUri, String grid, String cluster,
                                           StringBuilder joblistRoot)
            throws JobcacheException, GridParseErrorException {
        // A fresh map is used, so no caller map is touched by the keys added further down.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(PARAM_GRID, grid);
        parameters.put(PARAM_CLUSTER, cluster);
        return invokeJobsProcache(serviceUri, parameters, joblistRoot);
    }

    /**
     * Invokes the JobsSpecific procache for getting a joblist. The procache arguments
     * are set to "grid" and "cluster" and the ones defined in the parameters map.
     * Parameters must not contain _actionid key.
     *
     * @param serviceUri The procache service URI
     * @param grid       The submit action grid parameter
     * @param cluster    The submit action cluster parameter
     * @param parameters procache submit action parameters
     * @return the list of Job instances
     * @throws JobcacheException
     * @throws GridParseErrorException
     */
    protected List<Job> invokeJobsProcache(String serviceUri, String grid, String cluster,
                                           Map<String, String> parameters)
            throws JobcacheException, GridParseErrorException {
        // The caller's map is modified: grid, cluster and _actionid are put into it and are still
        // there after return.
        return invokeJobsProcache(serviceUri, grid, cluster, parameters, new StringBuilder());
    }

    /**
     * Invokes the JobsSpecific procache for getting a joblist. The procache arguments
     * are set to "grid" and "cluster" and the ones defined in the parameters map.
     * Parameters must not contain data member _actionid.
     *
     * @param serviceUri The procache service URI
     * @param grid       The submit action grid parameter
     * @param cluster    The submit action cluster parameter
     * @param parameters procache submit action parameters
     * @param joblistRoot StringBuilder which, after parsing is complete,
     *                 will contain the joblist raw XML
     * @return the list of Job instances
     * @throws JobcacheException
     * @throws GridParseErrorException
     */
    protected List<Job> invokeJobsProcache(String serviceUri, String grid, String cluster,
                                           Map<String, String> parameters,
                                           StringBuilder joblistRoot)
            throws JobcacheException, GridParseErrorException {
        // Any grid or cluster entries already in the map are overwritten by the arguments.
        parameters.put(PARAM_GRID, grid);
        parameters.put(PARAM_CLUSTER, cluster);
        return invokeJobsProcache(serviceUri, parameters, joblistRoot);
    }


    /**
     * General method to invoke a Jobs Specific procache
     *
     * @param serviceUri The procache service URI
     * @param parameters procache submit action parameters
     * @return the list of Job instances
     * @throws JobcacheException
     * @throws GridParseErrorException
     */
    private List<Job> invokeJobsProcache(String serviceUri,
                                         Map<String, String> parameters,
                                         StringBuilder joblistRoot)
            throws JobcacheException, GridParseErrorException {
        final List<Job> jobs;
        // Grids listed in GRID_XML_PLUGINS use action "submitxml", and the service output goes
        // straight to the parser. All other grids use "submit", and the GridML text is first
        // extracted with getEfOutputText. _actionid is always overwritten here, which is why
        // callers must not rely on passing their own.
        if (getXmlPlugins().contains(parameters.get(PARAM_GRID))) {
            parameters.put("_actionid", "submitxml");
            jobs = JobParser.parse(raldanor().execute(serviceUri, parameters), joblistRoot);
        } else {
            parameters.put("_actionid", "submit");
            String joblistGridml = XMLUtils.getEfOutputText(
                    raldanor().execute(serviceUri, parameters));
            jobs = JobParser.parse(joblistGridml, joblistRoot);
        }
        return jobs;
    }

    /**
     * Invokes the QueuesSpecific procache for getting a queuelist. The procache arguments
     * are set to "grid" and "cluster" and the ones define in the parameters map.
     *
     * @param serviceUri The procache service URI
     * @param grid       The submit action grid parameter
     * @param cluster    The submit action cluster parameter
     * @param parameters procache submit action parameters
     * @return the QueueList object
     * @throws JobcacheException
     * @throws GridParseErrorException
     */
    protected QueueList invokeQueuesProcache(String serviceUri, String grid, String cluster,
                                             Map<String, String> parameters)
            throws JobcacheException, GridParseErrorException {
        // This follows the same plugin rule as the job procache. Unlike the job parse, no raw XML
        // is handed back.
        parameters.put(PARAM_GRID, grid);
        parameters.put(PARAM_CLUSTER, cluster);
        final QueueList queuelist;
        if (getXmlPlugins().contains(parameters.get(PARAM_GRID))) {
            parameters.put("_actionid", "submitxml");
            queuelist = QueueParser.parse(raldanor().execute(serviceUri, parameters));
        } else {
            parameters.put("_actionid", "submit");
            String queuelistGridml = XMLUtils.getEfOutputText(
                    raldanor().execute(serviceUri, parameters));
            queuelist = QueueParser.parse(queuelistGridml);
        }
        return queuelist;
    }

    /**
     * Retrieve the Jobs directly from the backend
     *
     * @param jobcacheManager - the JobcacheManager
     * @param jobids          - list of job ids
     * @param grid            - the job manager
     * @param cluster         - the cluster
     * @return The List of Job objects obtained from backend
     * @throws EFErrorException an error during the backend procache execution
     * @throws JobcacheException an error during the backend execution
     */

    protected List<Job> getJobsFromBackend(JobcacheManager jobcacheManager, String jobids,
                                           String grid, String cluster)
            throws EFErrorException, JobcacheException {
        List<Job> resultJobs = new ArrayList<>();
        // Both service ids are looked up whichever branch runs below.
        String listJobsSid = getNotEmptyProperty(GRID_JOBCACHE_LIST_JOBS_SID);
        String jobInfoSid = getNotEmptyProperty(GRID_JOBCACHE_JOB_INFO_SID);

        // The ids are newline-separated, and the set removes duplicates. For example "12\n13\n"
        // gives {12, 13} (Java drops trailing empty tokens), while "12\n12" gives {12}. Tokens are
        // not trimmed.
        Set<String> jobidTokens = new HashSet<>(Arrays.asList(jobids.split("\\n")));
        // With the threshold at 1, two or more distinct ids trigger one list-jobs call that is
        // filtered locally. A single id gets a job-info call.
        if (jobidTokens.size() > JOB_INFO_EXECUTE_THRESHOLD) {
            // If more than 1 job, execute grid list jobs procache and filter list
            try {
                List<Job> jobs = invokeJobsProcache(listJobsSid, grid, cluster);
                // A successful list clears any stored grid error for this grid/cluster, so
                // checkValidGridError stops blocking it.
                jobcacheManager.invalidateGridError(grid, cluster);
                for (Job job : jobs) {
                    // A job is kept when its id or array id was requested, its job manager equals
                    // grid, and either side has no cluster or both clusters match. Jobs that were
                    // not requested are dropped. grid must be non-null here.
                    if ((jobidTokens.contains(job.getId())
                            || jobidTokens.contains(job.getArrayId())) &&
                            grid.equals(job.getJobManager()) &&
                            (EfUtils.isVoid(cluster) || EfUtils.isVoid(job.getClusterId())
                                    || cluster.equals(job.getClusterId()))) {
                        resultJobs.add(job);
                    }
                }
            } catch (GridParseErrorException gpee) {
                EFError efError = gpee.getEFError();
                // On the list path the error is persisted, so later checks against the cache see
                // it until it ages out. If persisting fails, the JobcacheException replaces the
                // EFError.
                handleGridParseError(efError, grid, cluster, jobcacheManager);
                // Return the error encountered
                throw efError.toException();
            }
        } else {
            // Execute second JobsProcache (JobInfo)
            for (String jobid : jobidTokens) {
                // A new map is needed per id because invokeJobsProcache writes grid, cluster and
                // _actionid into it.
                Map<String, String> parameters = new HashMap<>();
                parameters.put(PARAM_JOBID, jobid);
                try {
                    // The first failing id ends the loop, and jobs gathered for earlier ids are
                    // not returned.
                    resultJobs.addAll(invokeJobsProcache(jobInfoSid, grid, cluster, parameters));
                } catch (GridParseErrorException gpee) {
                    final EFError efError = gpee.getEFError();
                    // On the job-info path the error is only logged. Nothing is stored in the
                    // cache.
                    logErrorEFError(efError, grid, cluster);
                    // Return the error encountered
                    throw efError.toException();
                }
            }
        }
        return resultJobs;
    }

    /**
     * Appends additional tags after successful job list conversion to GridML
     * @param jobs the Job objects converted into GridML
     * @param joblistSB the GridML job list StringBuilder
     */
    protected void addExtraTagsAfterJoblist(List<Job> jobs, StringBuilder joblistSB) {
        // Implementations may append extra tags after the jobs, before the job-list closing tag
    }

    /**
     * Send user notifications for job status changes.
     * Skips:
     *  - interactive session spool directories
     */
    protected void notifyJobStatusUpdates(List<Job> jobs) {
        if (jobs == null || jobs.isEmpty()) return;

        // When no statuses are configured, nothing is sent and the notification service is never
        // obtained.
        final EnumSet<EfUtils.JobStatus> notifiable = loadNotifiableStatuses();
        if (notifiable.isEmpty()) return;

        final NotificationService notificationService = NotificationService.getInstance(raldanor());

        for (Job job : jobs) {
            // Jobs in interactive session spoolers never produce notifications.
            if (raldanor().isInteractiveSessionSpooler(job.getExecutionDir())) {
                getLog().debug(String.format("Skipping notification for interactive session job %s", job.getId()));
                continue;
            }

            final EfUtils.JobStatus status = EfUtils.JobStatus.forName(job.getStatus());
            if (!notifiable.contains(status)) continue;

            // The dedup id has the form "Job<status>_<jobManager>_<id>", so it repeats only for
            // the same job, scheduler and status.
            final NotificationServiceParameters.NotificationServiceParametersBuilder builder =
                    NotificationServiceParameters.builder()
                            .category("SCHEDULER")
                            .role("USER")
                            .user(job.getOwner())
                            .dedupId(String.format("Job%s_%s_%s", status, job.getJobManager(), job.getId()));

            // Only Exit, Interrupted, Expired and Unknown set WARNING, and only Zombie sets ERROR;
            // the rest keep the builder's default severity. A configured status without a case
            // here falls to default and is not sent.
            switch (status) {
                case Pending:
                    builder.title(String.format("Job %s pending", job.getId()))
                            .body(String.format("Job %s is queued and waiting to start", job.getId()));
                    break;
                case Running:
                    builder.title(String.format("Job %s started", job.getId()))
                            .body(String.format("Job %s started on host %s", job.getId(), job.getHost()));
                    break;
                case Done:
                    builder.title(String.format("Job %s completed", job.getId()))
                            .body(String.format("Job %s on host %s completed successfully", job.getId(), job.getHost()));
                    break;
                case Exit:
                    builder.title(String.format("Job %s exited", job.getId()))
                            .body(String.format("Job %s on host %s exited", job.getId(), job.getHost()))
                            .severity("WARNING");
                    break;
                case Interrupted:
                    builder.title(String.format("Job %s interrupted", job.getId()))
                            .body(String.format("Job %s on host %s was interrupted", job.getId(), job.getHost()))
                            .severity("WARNING");
                    break;
                case Suspended:
                    builder.title(String.format("Job %s suspended", job.getId()))
                            .body(String.format("Job %s was suspended on host %s", job.getId(), job.getHost()));
                    break;
                case Zombie:
                    builder.title(String.format("Job %s is zombie", job.getId()))
                            .body(String.format("Job %s appears as zombie in scheduler %s", job.getId(), job.getJobManager()))
                            .severity("ERROR");
                    break;
                case Expired:
                    builder.title(String.format("Job %s expired", job.getId()))
                            .body(String.format("Job %s on host %s expired", job.getId(), job.getHost()))
                            .severity("WARNING");
                    break;
                case Unknown:
                    builder.title(String.format("Job %s status unknown", job.getId()))
                            .body(String.format("Job %s has an unknown status in scheduler %s", job.getId(), job.getJobManager()))
                            .severity("WARNING");
                    break;
                default:
                    continue;
            }

            // A failed send is logged and the loop moves on to the next job.
            try {
                final String output = notificationService.executeCreateNotification(builder.build()).toString();
                getLog().debug(String.format("Notification sent for job %s on scheduler %s: %s", job.getId(), job.getJobManager(), output));
            } catch (NotificationServiceException e) {
                getLog().warn(String.format("Error sending notification for job %s on scheduler %s", job.getId(), job.getJobManager()), e);
            }
        }
    }

    /**
     * Returns the error which caused a service failure
     *
     * @param gcPair         grid/cluster pair mapped to the grid service
     * @param jobcacheManager the JobcacheManager
     * @return the GridError that caused the failure
     */
    protected GridError getCurrentGridError(GridClusterPair gcPair,
                                            JobcacheManager jobcacheManager) throws JobcacheException {
        // Only errors newer than now minus the timeout count. With the default of 60 s, that means
        // errors recorded within the last 60,000 ms.
        long pastTimestamp = System.currentTimeMillis() - getGridErrorTimeoutMillis();
        return jobcacheManager.getValidGridErrorNewerThan(gcPair, pastTimestamp);
    }

    /**
     * Returns the error which caused a service failure
     *
     * @param grid            the job scheduler name
     * @param cluster         the cluster name
     * @param jobcacheManager the JobcacheManager
     * @return the GridError that caused the failure
     */
    protected GridError getCurrentGridError(String grid, String cluster,
                                            JobcacheManager jobcacheManager) throws JobcacheException {
        return getCurrentGridError(new GridClusterPair(grid, cluster), jobcacheManager);
    }

    /**
     * Checks if persisted GridError is present in scheduler cache and throws an
     * EFError if it is the case. In case of persistence error
     * throws a generic EFError with the corresponding message
     *
     * @param gcPair          grid/cluster pair mapped to the grid service
     * @param jobcacheManager the JobcacheManager
     * @throws EFErrorException grid error or JobCache error
     */
    protected void checkValidGridError(GridClusterPair gcPair,
                                       JobcacheManager jobcacheManager) throws EFErrorException {
        try {
            // The EFErrorException thrown below is not caught by the JobcacheException handler.
            // Only persistence failures are rewrapped as a generic "Jobcache error".
            GridError err = jobcacheManager.getValidGridError(gcPair);
            if (err != null) {
                getLog().warn(
                        String.format("Skipping operation - valid error " +
                                        "for grid (%s) cluster (%s): %s",
                                gcPair.getGrid(), gcPair.getCluster(),
                                err.getEfError()));
                throw err.getEfError().toException();
            }
        } catch (JobcacheException jce) {
            getLog().error(jce.getMessage(), jce);
            throw new EFErrorException("Jobcache error", jce.getMessage());
        }
    }

    /**
     * Checks if persisted GridError is present in scheduler cache and throws an
     * EFError if it is the case. In case of persistence error
     * throws a generic EFError with the corresponding message
     *
     * @param grid            the job scheduler name
     * @param cluster         the cluster name
     * @param jobcacheManager the JobcacheManager
     * @throws EFErrorException grid error or JobCache error
     */
    protected void checkValidGridError(String grid, String cluster,
                                       JobcacheManager jobcacheManager) throws EFErrorException {
        checkValidGridError(new GridClusterPair(grid, cluster), jobcacheManager);
    }

    /**
     * Handles a grid error detected while parsing a GridML job-list
     *
     * @param efError         the EFError detected
     * @param grid            the job scheduler name
     * @param cluster         the cluster name
     * @param jobcacheManager the JobcacheManager
     * @throws JobcacheException grid error or JobCache error
     */
    protected void handleGridParseError(EFError efError, String grid,
                                        String cluster, JobcacheManager jobcacheManager)
            throws JobcacheException {
        getLog().error(String.format("Error from backend cluster (%s) " +
                "job manager (%s): %s", cluster, grid, efError));
        // The error is stored so that getCurrentGridError and checkValidGridError can report it
        // later.
        jobcacheManager.addOrUpdateGridError(new GridError(efError, grid, cluster));
    }

    /**
     * Logs on error log level a grid parse error
     *
     * @param efError         the EFError detected
     * @param grid            the job scheduler name
     * @param cluster         the cluster name
     */
    protected void logErrorEFError(EFError efError, String grid, String cluster) {
        getLog().error(String.format("Error from backend cluster (%s) " +
                "job manager (%s): %s", cluster, grid, efError));
    }

    /**
     * Logs on debug log level a grid parse error
     *
     * @param efError         the EFError detected
     * @param grid            the job scheduler name
     * @param cluster         the cluster name
     */
    protected void logDebugEFError(EFError efError, String grid, String cluster) {
        getLog().debug(String.format("Error from backend cluster (%s) " +
                "job manager (%s): %s", cluster, grid, efError));
    }

    /**
     * The value is comma-separated, and each token is trimmed and passed to forName. Empty tokens
     * are skipped, and unknown ones are logged and ignored. An unset value gives an empty set,
     * which turns notifications off.
     */
    private EnumSet<EfUtils.JobStatus> loadNotifiableStatuses() {
        final String raw = getProperty(GRID_NOTIFY_JOB_STATUSES);
        if (EfUtils.isVoid(raw)) return EnumSet.noneOf(EfUtils.JobStatus.class);

        EnumSet<EfUtils.JobStatus> set = EnumSet.noneOf(EfUtils.JobStatus.class);

        for (String token : raw.split(",")) {
            final String t = token.trim();
            if (t.isEmpty()) continue;

            try {
                set.add(EfUtils.JobStatus.forName(t));
            } catch (IllegalArgumentException ignore) {
                getLog().warn(String.format("Ignoring unknown job status in %s: %s",
                        GRID_NOTIFY_JOB_STATUSES, t));
            }
        }
        return set;
    }
}
