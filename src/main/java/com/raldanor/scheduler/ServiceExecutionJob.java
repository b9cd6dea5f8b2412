/*
 * Runs a scheduled service call as a Quartz job. It reads the service URI, SDF, user, parameters
 * and persistence flag from the job's data map, rebuilds the firing trigger, and updates the fire
 * count and previous run time kept in that map. It then looks up the service definition and builds
 * a synthetic servlet request carrying the trigger details. It installs that request with the user
 * in the ContextUtils context, calls the service, and clears the context afterwards. When spooler
 * reuse applies, the spooler URI found on the request is written into the stored parameters for
 * later runs.
 */
package com.raldanor.scheduler;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.filter.FilterUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Quartz runs at most one instance of this job detail at a time, and writes the data map changes
 * made here (fire count, previous run time, parameters) back to the job store after each run.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class ServiceExecutionJob implements Job {

    /**
     * Keys into the job's JobDataMap, from which execute reads its inputs and into which it writes
     * its counters.
     */
    static final String SERVICE_PARAMETERS = "SERVICE_PARAMETERS";
    static final String SERVICE_SDF = "SERVICE_SDF";
    static final String SERVICE_URI = "SERVICE_URI";
    static final String USER = "USER";
    static final String FILE_PATH = "FILE";
    static final String FILE_TIMESTAMP = "FILE_TIMESTAMP";
    static final String REUSE_SPOOLER = "REUSE_SPOOLER";
    static final String SUBMISSION_TIME = "SUBMISSION_TIME";
    /** TIMES_FIRED is handled internally by the job
     */
    static final String TIMES_FIRED = "TIMES_FIRED";
    /** PREVIOUS_RUN_TIME is handled internally by the job
     */
    static final String PREVIOUS_RUN_TIME = "PREVIOUS_RUN_TIME";
    /** This flag is used internally to know if the current trigger is persistent
     */
    static final String IS_PERSISTENT = "IS_PERSISTENT";

    private static int getTimesFired(JobDataMap dataMap) {
        return dataMap.getInt(TIMES_FIRED);
    }

    /**
     * Reads the stored count and writes it back plus one, e.g. 3 becomes 4. Persisting the data
     * map carries the new count to the next firing.
     */
    private static void incrementTimesFired(JobDataMap dataMap) {
        dataMap.put(TIMES_FIRED, getTimesFired(dataMap) + 1);
    }

    @Override
    public final void execute(JobExecutionContext context) throws JobExecutionException {
        // Retrieve information
        JobKey key = context.getJobDetail().getKey();
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    new StringBuilder("Executing trigger (").append(key).append(
                            ") with the following JobDataMap (").append(dataMapToString(dataMap)).append(
                            ").").toString());
        }

        final String serviceUri = dataMap.getString(ServiceExecutionJob.SERVICE_URI);

        final String serviceSdf = dataMap.getString(ServiceExecutionJob.SERVICE_SDF);

        boolean persistent = dataMap.getBoolean(ServiceExecutionJob.IS_PERSISTENT);

        final User user = (User) dataMap.get(ServiceExecutionJob.USER);

        final Map<String, String[]> parameters = getParameters(dataMap);

        // The trigger is rebuilt before any counter is touched, so an invalid trigger unschedules
        // the job without incrementing the fire count.
        final Trigger trigger = getTrigger(context, persistent);

        // Increment run times
        incrementTimesFired(dataMap);

        final int timesFired = getTimesFired(dataMap);

        // Swaps the stored run time: with 1000 stored and a current run time of 5000, this returns
        // 1000 and stores 5000 for the next firing.
        final long prevRunTime = getAndSetPreviousRunTime(dataMap, getCurrentRunTime(trigger));

        final ServiceInfo serviceInfo = getServiceInfo(serviceSdf, serviceUri);

        // Runs after the counters are updated, so a missing service still counts as a firing
        // before the job is unscheduled.
        checkService(serviceInfo, serviceUri, serviceSdf, trigger);

        final HttpServletRequest request = setupHttpServletRequest(
                serviceInfo,
                user,
                trigger,
                timesFired,
                prevRunTime);

        setupExecutionContext(user, request);

        setupCacheManager(request);

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    String.format(
                            "About to execute service URI (%s) from SDF (%s) as User (%s), input parameters" +
                                    " (%s)",
                            serviceUri,
                            serviceInfo.getFile(),
                            user.getUsername(),
                            paramsMapToString(parameters)));
        }
        // The finally block clears the context even when the service throws, so a failed run
        // leaves no user or request behind. The local request reference stays usable below.
        try {
            // Build the caller and execute the service.
            ServiceCallerFactory.newCaller(serviceSdf, serviceUri).execute(parameters);
        } finally {
            // Clear the ContextUtil
            ContextUtils.clear();
        }
        if (isReuseSpooler(dataMap)) {
            getLog().debug(
                    new StringBuilder("Trigger (").append(key).append("), service (").append(
                            serviceUri).append(") requires to reuse the spooler").toString());
            // The stored parameters are rewritten only when something changed, which avoids a
            // needless update of the persisted data map.
            if (addReuseSpoolerParams(request, parameters)) {
                getLog().debug(
                        String.format(
                                "Trigger (%s), service (%s), reuse Spooler paremeters added: %s (%s), %s " +
                                        "(%s)",
                                key,
                                serviceUri,
                                "EF_REUSE_SPOOLER",
                                parameters.get("EF_REUSE_SPOOLER")[0],
                                "EF_RESET_SPOOLER_TTL",
                                parameters.get("EF_RESET_SPOOLER_TTL")[0]));
                // Needed when getParameters returned a new empty map because none was stored;
                // otherwise it re-stores the same map it mutated.
                dataMap.put(ServiceExecutionJob.SERVICE_PARAMETERS, parameters);
            }
        }
    }

    private long getAndSetPreviousRunTime(JobDataMap dataMap, long currentRunTime) {
        long prevRunTime = dataMap.getLong(ServiceExecutionJob.PREVIOUS_RUN_TIME);
        dataMap.put(ServiceExecutionJob.PREVIOUS_RUN_TIME, currentRunTime);
        return prevRunTime;
    }

    /**
     * True if the REUSE_SPOOLER flag is set, or if earlier runs already stored an EF_REUSE_SPOOLER
     * parameter. Once that parameter has been added, reuse continues even without the flag.
     */
    private static boolean isReuseSpooler(JobDataMap dataMap) {
        boolean isReuseSpooler = dataMap.getBoolean(ServiceExecutionJob.REUSE_SPOOLER);

        @SuppressWarnings("unchecked")
        Map<String, String[]> parameters =
                (Map<String, String[]>) dataMap.get(ServiceExecutionJob.SERVICE_PARAMETERS);
        if (!isReuseSpooler
                && (parameters == null || !parameters.containsKey("EF_REUSE_SPOOLER"))) {
            return false;
        }
        return true;
    }

    /**
     * Only the first value of each array is printed, so every value array must hold at least one
     * element.
     */
    static String paramsMapToString(Map<String, String[]> params) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            sb.append(" (").append(entry.getKey()).append(",").append(entry.getValue()[0]).append(")");
            sb.append(" ");
        }
        return sb.toString();
    }

    static String dataMapToString(JobDataMap dataMap) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            sb.append(" (").append(entry.getKey()).append(",").append(entry.getValue()).append(")");
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Returns true if either parameter was added or changed. Example: the request carries spooler
     * URI "a" and params holds EF_REUSE_SPOOLER "a" but no TTL. Only EF_RESET_SPOOLER_TTL "false"
     * is added, and the result is true. With no spooler URI attribute nothing changes and the
     * result is false.
     */
    private static boolean addReuseSpoolerParams(HttpServletRequest request,
            Map<String, String[]> params) {
        boolean added = false;
        String spoolerURI = (request != null) ? // should not occur
                (String) request.getAttribute("EF_SPOOLER_URI") :
                null;

        if (spoolerURI != null) {
            // If spooler url is changed
            if (!params.containsKey("EF_REUSE_SPOOLER") ||
                    !spoolerURI.equals(params.get("EF_REUSE_SPOOLER")[0])) {
                params.put("EF_REUSE_SPOOLER", new String[] { spoolerURI });
                added = true;
            }
            // An existing TTL value is never overwritten; "false" is only a default for the first
            // time.
            if (!params.containsKey("EF_RESET_SPOOLER_TTL")) {
                params.put("EF_RESET_SPOOLER_TTL", new String[] { "false" });
                added = true;
            }
        }
        return added;
    }

    /**
     * Throws a JobExecutionException flagged to unschedule every trigger of this job, so Quartz
     * stops firing for a service that no longer resolves.
     */
    private void checkService(ServiceInfo serviceInfo, final String serviceUri,
            final String serviceSdf, Trigger trigger) throws JobExecutionException {
        // Check service definition is available
        if (serviceInfo == null) {
            String message = new StringBuilder(
                    "Scheduled service (").append(serviceUri).append(") from SDF (").append(
                            serviceSdf).append(") not found. ").append("Trigger (").append(trigger.getId())
                                    .append("), group (").append(trigger.getGroup()).append(
                                            ") will be unscheduled.")
                                    .toString();
            getLog().error(message);
            JobExecutionException jee = new JobExecutionException(message);
            jee.setUnscheduleAllTriggers(true);
            throw jee;
        }
    }

    /**
     * Converts the Quartz trigger into this package's Trigger type. Any InvalidTriggerExcepion
     * becomes a JobExecutionException that unschedules all triggers of the job.
     */
    private static Trigger getTrigger(JobExecutionContext context, boolean persistent)
            throws JobExecutionException {
        // Retrieve trigger
        Trigger trigger;
        try {
            trigger = TriggerBuilder.newTrigger(context.getTrigger(), persistent).build();
        } catch (InvalidTriggerExcepion e) {
            JobExecutionException jee = new JobExecutionException(e);
            jee.setUnscheduleAllTriggers(true);
            throw jee;
        }
        return trigger;
    }

    /**
     * Builds the request against the service's file and exposes the trigger state as string
     * parameters, e.g. a fire count of 4 becomes "4".
     */
    private static HttpServletRequest setupHttpServletRequest(ServiceInfo serviceInfo,
            final User user, Trigger trigger, final int timesFired, final long previousRunTime) {
        final SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(
                user,
                serviceInfo.getFile());

        // Sets service uri
        request.setParameter("_uri", serviceInfo.getURI());

        // Mark request as scheduled
        request.setAttribute("EF_SCHEDULED_REQUEST", Boolean.TRUE);

        // Trigger information placed into the request
        request.setParameter("EF_TRIGGER_ID", trigger.getId());
        request.setParameter("EF_TRIGGER_GROUP", trigger.getGroup());
        request.setParameter("EF_TRIGGER_TIMES_FIRED", timesFired + "");
        request.setParameter("EF_TRIGGER_PREVIOUS_RUN_TIME", previousRunTime + "");
        request.setParameter("EF_TRIGGER_CURRENT_RUN_TIME", getCurrentRunTime(trigger)
                + "");
        // The cast requires the built trigger to be a TriggerImpl. The system marker is only set
        // when true, so its absence means not a system trigger.
        if (((TriggerImpl) trigger).isSystemTrigger()) {
            request.setParameter("EF_TRIGGER_IS_SYSTEM", "true");
        }
        return request;
    }

    private static void setupExecutionContext(final User user, final HttpServletRequest request) {
        // Set up the execution context
        ContextUtils.getContext().setUser(user);
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
        ContextUtils.getContext().setScheduledContext(true);

        // The calling plugin path and the plugin path both resolve from the same translated
        // request path, so they always hold the same value.
        ContextUtils.getContext().setCallingPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
        ContextUtils.getContext().setPluginPath(Utils.findPluginRoot(request.getPathTranslated()));
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());
    }

    private static void setupCacheManager(final HttpServletRequest request) {
        FilterUtils.addCache(request);
    }

    /**
     * Returns the stored map itself, not a copy, so later changes to it show up in the data map. A
     * fresh empty map is used when none is stored.
     */
    private static Map<String, String[]> getParameters(JobDataMap dataMap) {
        @SuppressWarnings("unchecked")
        Map<String, String[]> obj = (Map<String, String[]>) dataMap
                .get(ServiceExecutionJob.SERVICE_PARAMETERS);
        Map<String, String[]> parameters = (obj != null) ? obj : new HashMap<String, String[]>();
        return parameters;
    }

    private static ServiceInfo getServiceInfo(final String serviceSdf, final String serviceUri) {
        ServiceDefinitionStore serviceDefinitionStore = Utils.locate(ServiceDefinitionStore.class);
        ServiceInfo serviceInfo = serviceDefinitionStore.getService(serviceSdf, serviceUri);
        return serviceInfo;
    }

    /**
     * Reads the trigger's previous fire time as epoch milliseconds, giving 0 when the trigger has
     * none.
     */
    private static long getCurrentRunTime(Trigger trigger) {
        final Date currFireTime = trigger.getPreviousFireTime();
        return currFireTime != null ? currFireTime.getTime() : 0;
    }

    /**
     * Looks up the logger on every call, keyed by the runtime class.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
