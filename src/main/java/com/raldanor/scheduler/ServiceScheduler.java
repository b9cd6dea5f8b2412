/*
 * Runs scheduled service calls on a Quartz scheduler. Each call becomes a Quartz job whose data
 * map records the service, its parameters, its owner and its persistence flag, and whose trigger
 * group starts with "(USER)" or "(SYSTEM)". start() must run before anything else. It takes the
 * startup lock, creates the database and removes stale jobs only when this instance holds the
 * runtime lock, then starts the system trigger repository and the delayed scheduler. Lookups
 * filter triggers through an owner-or-ACL check. System triggers reach Quartz through
 * scheduleSystemTrigger and unscheduleSystemTrigger, which do nothing unless the runtime lock is
 * held.
 */
package com.raldanor.scheduler;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.scheduler.db.DatabaseException;
import com.raldanor.scheduler.db.DatabaseFactory;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.raldanor.server.services.CallServiceInfo;
import com.raldanor.server.services.ServiceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * This component uses the Quartz library to schedule "triggers".
 */
public class ServiceScheduler
{
    /**
     * Picks trigger groups by prefix in getTriggersReal: USER matches "(USER)", SYSTEM matches
     * "(SYSTEM)", and BOTH matches "(", which covers both.
     */
    public enum TriggerTypeFilter {
        USER,
        SYSTEM,
        BOTH
    }

    static final String TRIGGERS_DIR = "triggers";
    /**
     * Created lazily by getSchedulerFactory; it stays null until Quartz initialization succeeds.
     */
    private StdSchedulerFactory schedulerFactory;
    /**
     * Set only in start(), so shutdown() null-checks it in case start() failed early or never ran.
     */
    private SystemTriggerRepository triggerRepository;
    /**
     * Held for the whole of start(), so startups that share this lock name run one after another.
     */
    private final Lock startupMutex;
    /**
     * Taken with tryLock and kept. Its holder alone creates the database, purges stale jobs and
     * (un)schedules system triggers.
     */
    private final Lock runtimeMutex;
    /**
     * Becomes true once tryLock succeeds and is never reset here, so later calls skip tryLock.
     */
    private boolean hasRuntimeLock = false;

    /**
     * Both locks come from the provider under names made by prefixing "[Startup]" or "[Runtime]"
     * to this class name.
     */
    public ServiceScheduler (DistributedDataStructureProvider ddsp)
    {
        this.startupMutex = ddsp.getLock ("[Startup]" + ServiceScheduler.class.getName());
        this.runtimeMutex = ddsp.getLock ("[Runtime]" + ServiceScheduler.class.getName());
    }

    private StdSchedulerFactory getSchedulerFactory()
        throws MissingConfigurationException
    {
        // Lazy initialization: Quartz properties are loaded only on the first call. If initialize
        // throws, the error is only logged and the field stays null, so this call returns null and
        // the next call tries again.
        if (this.schedulerFactory == null) {
            final StdSchedulerFactory ssf = new StdSchedulerFactory();
            this.getLog().debug ("Loading Quartz properties");
            final Properties props = ServiceSchedulerConfiguration.getQuartzProperties();
            this.getLog().debug ("Scheduler properties: " + props);
            try {
                ssf.initialize (props);
                this.schedulerFactory = ssf;
                this.getLog().debug ("Quartz StdSchedulerFactory initialized");
            } catch (final SchedulerException e) {
                this.getLog().error ("Error initializing the Quartz StdSchedulerFactory", e);
            }
        }
        return this.schedulerFactory;
    }

    private Scheduler getScheduler()
        throws SchedulerException,
            MissingConfigurationException
    {
        // Quartz returns the same Scheduler instance from an initialized factory on later calls,
        // so every method here works on one scheduler.
        return getSchedulerFactory().getScheduler();
    }

    /** starts the scheduler */
    public void start()
        throws ServiceScheduleException
    {
        this.startupMutex.lock();
        try {
            // The database is created only for the db store type and only by the runtime lock
            // holder. Evaluation order matters: the first getRuntimeLock call, and with it the
            // tryLock attempt, happens only when the store type is db.
            if ((ServiceSchedulerConfiguration.getTriggerStoreType() == ServiceSchedulerConfiguration.TriggerStoreType.db) && this.getRuntimeLock()) {
                this.createDatabase();
            }
            final Scheduler scheduler = getScheduler();
            // Only the runtime lock holder purges jobs. Other instances share the same store and
            // must not delete what the holder keeps.
            if (this.getRuntimeLock()) {
                this.getLog().info ("Remove old triggers");
                this.removeOldStyleTriggers (scheduler);
                this.getLog().info ("Remove transient triggers");
                this.removeTransientTriggers (scheduler);
            }
            this.getLog().info ("Setting up system triggers repository.");
            // The repository gets this scheduler as a back-reference and calls
            // scheduleSystemTrigger and unscheduleSystemTrigger for the files it finds under the
            // triggers directory.
            this.triggerRepository = new SystemTriggerRepository (this, new File (getTriggersDir()));
            this.triggerRepository.setupSystemTriggers();
            this.getLog().debug ("Starting Scheduler after " + ServiceSchedulerConfiguration.getInitDelaySecs() + " seconds.");
            // startDelayed lets system triggers be registered before any job fires. Watching
            // starts only after that, so file changes are picked up once the scheduler is live.
            scheduler.startDelayed (ServiceSchedulerConfiguration.getInitDelaySecs());
            this.triggerRepository.startWatching();
        } catch (final SchedulerException se) {
            throw new ServiceScheduleException ("Error starting the ServiceScheduler", se);
        } catch (final IOException e) {
            throw new ServiceScheduleException ("Error starting the system trigger repository watcher", e);
        } catch (final MissingConfigurationException e) {
            throw new ServiceScheduleException ("Configuration error", e);
        } catch (final DatabaseException e) {
            throw new ServiceScheduleException ("Error setting up the Database", e);
        } catch (final SQLException e) {
            throw new ServiceScheduleException ("Error initializing the Database."
                                                + "Please check the connection to given Database URL "
                                                + "and the DB admin user's credentials", e);
        } catch (final Exception e) {
            throw new ServiceScheduleException ("Error initializing the ServiceScheduler", e);
        } finally {
            this.startupMutex.unlock();
        }
    }

    // Tries once to take the shared runtime lock; only the holder manages triggers
    private boolean getRuntimeLock()
    {
        // Double-checked: the unsynchronized read skips locking once the flag is set. The inner
        // check stops two threads of this instance from both calling tryLock. tryLock does not
        // wait, so an instance that loses simply gets false and tries again on its next call.
        if (!this.hasRuntimeLock)
            synchronized (this.runtimeMutex) {
                if (!this.hasRuntimeLock) {
                    if (this.runtimeMutex.tryLock()) {
                        this.getLog().info ("Acquired runtime mutex lock.");
                        this.hasRuntimeLock = true;
                    }
                }
            }
        return this.hasRuntimeLock;
    }

    private void createDatabase()
        throws IOException,
            SQLException,
            DatabaseException,
            MissingConfigurationException
    {
        this.getLog().debug ("Initializing triggers Database");
        DatabaseFactory.getDatabase().create();
        this.getLog().debug ("Triggers Database initialized");
    }

    /** shuts down the scheduler */
    public void shutdown()
    {
        // Watching stops before the scheduler goes down, so no file change can schedule or
        // unschedule against a stopped scheduler. shutdown(true) blocks until running jobs finish.
        try {
            if (this.triggerRepository != null)
                this.triggerRepository.stopWatching();
            this.getLog().info ("Shutting down the ServiceScheduler, waiting for jobs to complete...");
            getScheduler().shutdown (true);
            this.getLog().info ("ServiceScheduler is down");
        } catch (final SchedulerException se) {
            this.getLog().error ("Error shutting down the ServiceScheduler", se);
        } catch (final MissingConfigurationException e) {
            this.getLog().error ("Error with the configuration shutting down the ServiceScheduler", e);
        }
        // Driver unregistration runs even if the scheduler shutdown failed, because the errors
        // above are only logged.
        if (ServiceSchedulerConfiguration.getTriggerStoreType() == ServiceSchedulerConfiguration.TriggerStoreType.db) {
            this.getLog().debug ("Unregistering Trigger Database Driver");
            try {
                DatabaseFactory.getDatabase().unregisterDriver();
                this.getLog().debug ("Triggers Database unregistered");
            } catch (final SQLException e) {
                this.getLog().error ("Error unregistering the Database.", e);
            } catch (final DatabaseException e) {
                this.getLog().error ("Error unregistering the Database.", e);
            } catch (final MissingConfigurationException e) {
                this.getLog().error ("Error with the configuration shutting down the Database", e);
            }
        }
    }

    private static User getCurrentUser()
    {
        return ContextUtils.getContext().getUser();
    }

    private static void checkAuthorization (final User currentUser,
                                            final User triggerOwner)
        throws UnauthorizedOperationException
    {
        // Both users must be known. Missing either one is refused rather than allowed.
        if (currentUser == null)
            throw new UnauthorizedOperationException ("Cannot check authorization to perform the requested operation "
                                                      +
                                                      "since it is not possible to retrieve the current user");
        if (triggerOwner == null)
            throw new UnauthorizedOperationException ("Cannot check authorization to perform the requested operation "
                                                      +
                                                      "since it is not possible to retrieve the trigger owner");
        // Owners always pass. Anyone else must pass the ACL check below, which asks for "read"
        // against the admin-only, view-all-triggers and manage-all-triggers rule.
        if (triggerOwner.equals (currentUser)) return;
        final ApplyACLInfo applyACLInfo = new ApplyACLInfo ("admin-only, view-all-triggers, manage-all-triggers",
                                                            "simple",
                                                            "allow");
        if (!Utils.locate (AuthorizationManager.class).check (applyACLInfo,
                                                              currentUser.getUsername(),
                                                              "read"))
            throw new UnauthorizedOperationException ("User (" + currentUser + ") attempted "
                                                      + "to perform an unauthorized operation");
    }

    /**
     * Get a trigger.
     * 
     * @param id the trigger id.
     * @param group the trigger group.
     * @param isSystem whether the trigger is a system trigger.
     * @return the <code>TriggerDetails</code> for the requested trigger.
     * @throws UnauthorizedOperationException if <code>ACL</code> authorization fails
     */
    public TriggerDetails getTrigger (final String id,
                                      final String group,
                                      final boolean isSystem)
        throws UnauthorizedOperationException
    {
        if (group == null) throw new IllegalArgumentException ("group cannot be null");
        // Callers give the bare group; the stored group carries the type prefix. Example: id
        // "nightly", group "reports", isSystem false gives TriggerKey("nightly", "(USER)reports").
        final String realGroup = ((isSystem) ? "(SYSTEM)" : "(USER)") + group;
        final TriggerKey key = new TriggerKey (id, realGroup);
        org.quartz.Trigger tr = null;
        Scheduler sc;
        try {
            sc = getScheduler();
            tr = sc.getTrigger (key);
        } catch (final Exception e) {
            this.getLog().error ("Exception retrieving trigger (" + group + "." + id + ")", e);
            return null;
        }
        if (tr == null) {
            this.getLog().info ("Cannot get the trigger (" + group + "." + id + ")");
            return null;
        }
        final TriggerDetails result = new TriggerDetails (tr, sc);
        // The details are built first because the owner check needs the owner that TriggerDetails
        // exposes.
        checkAuthorization (getCurrentUser(), result.getUser());
        return result;
    }

    /**
     * @param user the User used for filtering the triggers.
     * @param filter the kind of triggers to retrieve: user, system, both.
     * @return the list of {@link TriggerDetails} filtered by the <code>filter</code>.
     */
    private List<TriggerDetails> getTriggersReal (final User user,
                                                  final TriggerTypeFilter filter)
    {
        GroupMatcher<TriggerKey> matcher = null;
        switch (filter) {
        case USER:
            matcher = GroupMatcher.triggerGroupStartsWith ("(USER)");
            break;
        case SYSTEM:
            matcher = GroupMatcher.triggerGroupStartsWith ("(SYSTEM)");
            break;
        case BOTH:
            matcher = GroupMatcher.triggerGroupStartsWith ("(");
            break;
        }
        final List<TriggerDetails> result = new ArrayList<TriggerDetails>();
        Scheduler sc;
        Set<TriggerKey> tkeys;
        try {
            sc = getScheduler();
            // If listing the keys fails, the method logs the error and returns an empty list
            // instead of throwing.
            tkeys = getScheduler().getTriggerKeys (matcher);
            this.getLog().debug ("Found (" + tkeys.size() + ") triggers.");
        } catch (final Exception e) {
            this.getLog().error ("Error getting the list of triggers", e);
            return result;
        }
        // The current user is read once for the whole loop. Every trigger's owner is checked
        // against it.
        final User currentUser = getCurrentUser();
        for (final TriggerKey k : tkeys) {
            try {
                final org.quartz.Trigger tr = sc.getTrigger (k);
                // A trigger removed since the keys were read (its file deleted, its last firing
                // done) is left out.
                JobDetail jobDetail = tr == null ? null : sc.getJobDetail (tr.getJobKey());
                if (jobDetail == null) {
                    continue;
                }
                // The owner is the User stored under "USER" by doSchedule. A missing entry gives
                // null, which checkAuthorization refuses, so such triggers are dropped.
                User triggerOwner = (User) jobDetail.getJobDataMap().get ("USER");
                try {
                    checkAuthorization (currentUser, triggerOwner);
                    // A null user means no owner filter. Otherwise only triggers whose owner
                    // equals the given user are kept, after the authorization check has passed.
                    if ((user != null) && !user.equals (triggerOwner)) {
                        this.getLog().debug ("Skipping trigger (" + k +
                                             "), current user (" + user + ")" +
                                             " does not match trigger user (" + triggerOwner + ")");
                        continue;
                    }
                    result.add (new TriggerDetails (tr, sc));
                    this.getLog().debug ("Adding trigger (" + k + ").");
                } catch (final UnauthorizedOperationException e) {
                    // unauthorized triggers are left out of the result
                }
            } catch (final SchedulerException e) {
                // A per-trigger Quartz error skips only that trigger; the rest of the list is
                // still built.
                this.getLog().info ("Cannot get the trigger (" + k + "), ignoring.");
            }
        }
        return result;
    }

    /**
     * @param user the User used for filtering the triggers.
     * @param filter the kind of triggers to retrieve: user, system, both.
     * @return the list of {@link TriggerDetails} filtered by the <code>filter</code>.
     */
    public List<TriggerDetails> getTriggers (final User user, final TriggerTypeFilter filter)
    {
        // Null is refused here because getTriggersReal reads a null user as "all owners". The
        // other overload is the way to ask for that.
        if (user == null) {
            this.getLog().error ("User (null)");
            throw new IllegalArgumentException ("User (null)");
        }
        return getTriggersReal (user, filter);
    }

    public List<TriggerDetails> getTriggers (final TriggerTypeFilter filter)
    {
        // Lists triggers of every owner the current user is allowed to see.
        return getTriggersReal (null, filter);
    }

    String getTriggersDir()
    {
        // The triggers directory sits directly under the root path from Utils.getEfRoot().
        return Utils.getEfRoot() + File.separator + TRIGGERS_DIR;
    }

    private void removeTransientTriggers (final Scheduler scheduler)
    {
        // Only jobs in "(" groups are looked at. A job whose data map says IS_PERSISTENT false, or
        // whose detail is gone, is deleted. In Quartz, deleteJob also removes the job's triggers.
        final Set<JobKey> jobKeys = getAllJobKeys (scheduler);
        for (final JobKey jobKey : jobKeys) {
            try {
                final JobDetail job = scheduler.getJobDetail (jobKey);
                if (!isPersistent (job)) {
                    this.getLog().debug ("Removing transient trigger (" + jobKey + ")");
                    scheduler.deleteJob (jobKey);
                }
            } catch (final SchedulerException e) {
                // A failure on one job is logged and the loop goes on with the next.
                this.getLog().error ("Error getting or removing the trigger (" + jobKey + ")");
            }
        }
    }

    private void removeOldStyleTriggers (final Scheduler scheduler)
    {
        try {
            // Groups starting with "[" are not produced by trigger2JobKey for triggers scheduled
            // here. All such jobs are deleted in one deleteJobs call.
            final Set<JobKey> jobKeys = scheduler.getJobKeys (GroupMatcher.<JobKey> jobGroupStartsWith ("["));
            if (jobKeys != null && jobKeys.size() > 0) {
                scheduler.deleteJobs (new ArrayList<JobKey> (jobKeys));
                this.getLog().info ("The following old triggers have been removed (" + jobKeys + ")");
            }
        } catch (final SchedulerException exc) {
            this.getLog().error ("Error retrieving old style triggers.", exc);
        }
    }

    static boolean isPersistent (final JobDetail job)
    {
        // A null job counts as not persistent, which makes removeTransientTriggers delete its key.
        if (job == null) return false;
        return job.getJobDataMap().getBoolean ("IS_PERSISTENT");
    }

    /**
     * Linear scan comparing each trigger's derived job key, so the cost grows with the list
     * length.
     */
    static boolean triggersContainKey (final List<Trigger> triggers,
                                       final JobKey jobKey)
    {
        for (final Trigger trigger : triggers) {
            if (trigger2JobKey (trigger).equals (jobKey)) { return true; }
        }
        return false;
    }

    static File getFile (final JobDetail jobDetail)
    {
        // Reads back the absolute path that doSchedule stored. It is present only for jobs
        // scheduled with a source file.
        return new File (jobDetail.getJobDataMap().getString ("FILE"));
    }

    static long getFileTimestamp (final JobDetail jobDetail)
    {
        // The modification time of the source file when it was scheduled, stored by doSchedule
        // alongside FILE.
        return jobDetail.getJobDataMap().getLong ("FILE_TIMESTAMP");
    }

    void scheduleSystemTrigger (final CallServiceInfo callServiceInfo,
                                final Trigger trigger,
                                final File sourceFile)
        throws ServiceNotFoundException,
            InvalidTriggerExcepion,
            ServiceScheduleException
    {
        // Instances without the runtime lock return without scheduling and without an error, so
        // only the holder writes system triggers to Quartz.
        if (this.getRuntimeLock()) {
            // Unlike the public schedule, this passes the call info's reuse-spooler flag and the
            // source file, so the job records FILE and FILE_TIMESTAMP.
            this.schedule (callServiceInfo.getServiceSdf(),
                           callServiceInfo.getServiceUri(),
                           callServiceInfo.getOptions(),
                           callServiceInfo.getUser(),
                           trigger,
                           callServiceInfo.isReuseSpooler(),
                           sourceFile);
            this.getLog().info (String.format ("System trigger (%s) from file (%s) has been scheduled.",
                                               trigger2JobKey (trigger),
                                               sourceFile.getName()));
        }
    }

    void unscheduleSystemTrigger (final JobKey jobKey)
        throws SchedulerException,
            MissingConfigurationException
    {
        // Same guard as scheduleSystemTrigger: a non-holder silently leaves the job in place.
        if (this.getRuntimeLock()) {
            getScheduler().deleteJob (jobKey);
            this.getLog().info (String.format ("System trigger (%s) has been unscheduled.", jobKey));
        }
    }

    private Set<JobKey> getAllJobKeys (final Scheduler scheduler)
    {
        // Starts empty, so a listing error yields an empty set and the caller's loop does nothing.
        Set<JobKey> jobKeys = new HashSet<JobKey>();
        try {
            jobKeys = scheduler.getJobKeys (GroupMatcher.<JobKey> jobGroupStartsWith ("("));
        } catch (final SchedulerException exc) {
            this.getLog().error ("Error loading all triggers", exc);
        }
        return jobKeys;
    }

    Set<JobKey> getSystemJobKeys()
        throws SchedulerException,
            MissingConfigurationException
    {
        return getScheduler().getJobKeys (GroupMatcher.<JobKey> jobGroupStartsWith ("(SYSTEM)"));
    }

    JobDetail getJobDetail (final JobKey jobKey)
        throws SchedulerException,
            MissingConfigurationException
    {
        return getScheduler().getJobDetail (jobKey);
    }

    /**
     * @param trigger the trigger.
     * @return the key to use for the Quartz job mapped to the given trigger.
     */
    static JobKey trigger2JobKey (final Trigger trigger)
    {
        // The job key reuses the trigger's id and its actual group, so a job and its trigger map
        // one to one. Duplicate detection in schedule depends on this. The cast requires a
        // TriggerImpl.
        return new JobKey (trigger.getId(), ((TriggerImpl) trigger).getActualGroup());
    }

    /**
     * Using the specified SDF (optional), etc..., creates a new Job
     * based on the given parameters.<br/>
     * <p>
     * This method will only check if the given service exists but <b>will not check if the
     * user which is invoking it is authorized to run the corresponding
     * service</b>.
     * </p>
     * 
     * @param serviceSdf the name of the SDF defining the service, optional.
     * @param serviceUri the URI of the service to run.
     * @param params the parameters passed to the service
     *        (<code>key <-> values</code>).
     * @param user the user the service is scheduled for.
     * @param trigger the trigger defining when the service runs.
     * @return the <code>TriggerDetails</code> of the scheduled trigger.
     * @throws ServiceNotFoundException if the service
     *         specified by serviceSdf and serviceUri does not exist
     * @throws InvalidTriggerExcepion if the trigger is invalid
     * @throws ServiceScheduleException for errors occurred while scheduling.
     */
    public TriggerDetails schedule (final String serviceSdf,
                                    final String serviceUri,
                                    final Map<String, String[]> params,
                                    final User user,
                                    final Trigger trigger)
        throws ServiceNotFoundException,
            InvalidTriggerExcepion,
            ServiceScheduleException
    {
        // User-facing entry: the reuse-spooler flag is false and there is no source file, so the
        // job gets no FILE or FILE_TIMESTAMP entries.
        return schedule (serviceSdf, serviceUri, params, user, trigger, false, null);
    }

    /**
     * Synchronized so that, within this instance, the exists check, the duplicate handling and the
     * scheduling run as one step.
     */
    private synchronized TriggerDetails schedule (final String serviceSdf,
                                                  final String serviceUri,
                                                  final Map<String, String[]> params,
                                                  final User user,
                                                  final Trigger trigger,
                                                  final boolean reuseSpooler,
                                                  final File sourceFile)
        throws ServiceNotFoundException,
            InvalidTriggerExcepion,
            ServiceScheduleException
    {
        TriggerDetails resultTriggerDetails = null;
        // Both checks run outside the try, so ServiceNotFoundException and InvalidTriggerExcepion
        // reach the caller unwrapped.
        checkService (serviceSdf, serviceUri);
        checkTrigger (trigger);
        try {
            final Scheduler scheduler = getScheduler();
            final JobKey jobKey = trigger2JobKey (trigger);
            final boolean isDuplicated = scheduler.checkExists (jobKey);
            TriggerImpl triggerImpl = (TriggerImpl) trigger;
            if (isDuplicated) {
                this.getLog().debug ("Duplicated trigger (" + jobKey + "), "
                                     + "duplicate behaviour (" + triggerImpl.getOnDuplicateBehavior() + ")");
                // REPLACE deletes the old job and its triggers, then falls through to doSchedule.
                // IGNORE returns details of the stored trigger found by the new trigger's Quartz
                // key and schedules nothing. Any other behavior fails with
                // ServiceScheduleException.
                switch (triggerImpl.getOnDuplicateBehavior()) {
                case REPLACE:
                    this.getLog().debug ("Replacing trigger (" + jobKey + ")");
                    scheduler.deleteJob (jobKey);
                    break;
                case IGNORE:
                    this.getLog().debug ("Ignoring duplicated trigger with id (" + jobKey + ")");
                    resultTriggerDetails =
                        new TriggerDetails (scheduler.getTrigger (triggerImpl.getTrigger().getKey()), scheduler);
                    break;
                default:
                    this.getLog().debug ("Fail on duplicate trigger (" + jobKey + ")");
                    throw new ServiceScheduleException ("Duplicate trigger (" + jobKey + ") error");
                }
            }
            if (resultTriggerDetails == null) {
                resultTriggerDetails = doSchedule (serviceSdf,
                                                   serviceUri,
                                                   params,
                                                   user,
                                                   trigger,
                                                   reuseSpooler,
                                                   sourceFile);
            }
        } catch (final ServiceScheduleException exc) {
            throw exc;
        } catch (final Exception exc) {
            // The SDF part is included only when an SDF was given. Example: uri "/reports/run",
            // empty SDF, user "u1" gives "Error scheduling the service (/reports/run) for user
            // (u1)".
            final String sdfPart =
                !Utils.isVoid (serviceSdf) ? (" from SDF (" + serviceSdf + "),") : "";
            final String message =
                "Error scheduling the service (" + serviceUri + ")" + sdfPart + " for user " + "(" + user.getUsername()
                        + ")";
            this.getLog().error (message, exc);
            throw new ServiceScheduleException (message, exc);
        }
        return resultTriggerDetails;
    }

    /**
     * Schedules the passed call info.
     */
    private TriggerDetails doSchedule (final String serviceSdf,
                                       final String serviceUri,
                                       final Map<String, String[]> params,
                                       final User user,
                                       final Trigger trigger,
                                       final boolean reuseSpooler,
                                       final File sourceFile)
        throws SchedulerException,
            MissingConfigurationException
    {
        final Scheduler scheduler = getScheduler();
        final JobKey jobKey = trigger2JobKey (trigger);
        final JobDataMap jobDataMap = new JobDataMap();
        // SERVICE_SDF is added only when an SDF was given; otherwise the key is absent from the
        // map.
        if (!Utils.isVoid (serviceSdf)) jobDataMap.put ("SERVICE_SDF", serviceSdf);
        // FILE and FILE_TIMESTAMP are later read back by getFile and getFileTimestamp.
        if (sourceFile != null) {
            jobDataMap.put ("FILE", sourceFile.getAbsolutePath());
            jobDataMap.put ("FILE_TIMESTAMP",
                            sourceFile.lastModified());
        }
        jobDataMap.put ("SERVICE_URI", serviceUri);
        jobDataMap.put ("SERVICE_PARAMETERS", params);
        jobDataMap.put ("USER", user);
        jobDataMap.put ("REUSE_SPOOLER", reuseSpooler);
        jobDataMap.put ("SUBMISSION_TIME", new Date());
        // Firing bookkeeping starts at zero. TIMES_FIRED is an int and PREVIOUS_RUN_TIME a long.
        jobDataMap.put ("TIMES_FIRED", 0);
        jobDataMap.put ("PREVIOUS_RUN_TIME", 0L);
        // removeTransientTriggers reads this flag at the next start and deletes jobs where it is
        // false.
        jobDataMap.put ("IS_PERSISTENT", trigger.isPersistent());
        final org.quartz.Trigger quartzTrigger = ((TriggerImpl) trigger).getTrigger();
        final JobDetail job = JobBuilder.newJob (ServiceExecutionJob.class)
            .usingJobData (jobDataMap)
            .withIdentity (jobKey)
            .build();
        this.getLog().debug (String.format ("Scheduling trigger (%s), service (%s) from SDF (%s) for user (%s)",
                                            jobKey,
                                            serviceUri,
                                            serviceSdf,
                                            user.getUsername()));
        // The job and its trigger are stored together. Quartz rejects the call if the job key
        // already exists, which schedule avoids for REPLACE by deleting the old job first.
        scheduler.scheduleJob (job, quartzTrigger);
        return new TriggerDetails (quartzTrigger, scheduler);
    }

    private void checkTrigger (final Trigger trigger)
        throws InvalidTriggerExcepion
    {
        if (trigger == null) throw new InvalidTriggerExcepion ("Invalid Trigger");
    }

    private void checkService (final String serviceSdf, final String serviceUri)
        throws ServiceNotFoundException
    {
        // The service is looked up by both SDF and URI. A null result means it does not exist.
        final ServiceDefinitionStore serviceDefinitionStore = Utils.locate (ServiceDefinitionStore.class);
        final ServiceInfo serviceInfo = serviceDefinitionStore.getService (serviceSdf, serviceUri);
        if (serviceInfo == null) throw new ServiceNotFoundException (serviceSdf, serviceUri);
    }

    private Log getLog()
    {
        // The logger is looked up on every call, keyed by the runtime class, so a subclass logs
        // under its own name.
        return LogFactory.getLog (this.getClass());
    }
}
