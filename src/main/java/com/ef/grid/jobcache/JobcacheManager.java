/*
 * Stores grid jobs, per-cluster grid errors and a schema version through MyBatis mappers chosen
 * per database system, and wraps each mapper failure in a JobcacheException that names the call's
 * parameters. The checked constructors register the three tables, read the stored version (writing
 * the current one into an empty table) and reject a database whose stored version Version reports
 * as older. Write methods share the session from DatabaseManager and commit explicitly. The bulk
 * job writers commit in batches of commitBatchSize and invalidate the grid error of each
 * grid-cluster pair they touch. addOrUpdateJob merges an incoming job with stored rows that have
 * the same id and job manager under other cluster ids, deleting or re-creating rows so they
 * collapse onto one cluster id.
 */
package com.ef.grid.jobcache;

import com.ef.EfUtils;
import com.ef.database.DatabaseConfiguration;
import com.ef.database.DatabaseException;
import com.ef.database.DatabaseManager;
import com.ef.database.DatabaseModel;
import com.ef.database.DatabaseSystem;
import com.ef.database.DatabaseTable;
import com.ef.grid.jobcache.data.DefaultGridErrorMapper;
import com.ef.grid.jobcache.data.DefaultJobMapper;
import com.ef.grid.jobcache.data.GridErrorMapper;
import com.ef.grid.jobcache.data.JobMapper;
import com.ef.grid.jobcache.data.MySQLJobMapper;
import com.ef.grid.jobcache.data.OracleGridErrorMapper;
import com.ef.grid.jobcache.data.OracleJobMapper;
import com.ef.grid.jobcache.data.SQLServerJobMapper;
import com.ef.grid.jobcache.data.VersionMapper;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.ibatis.exceptions.TooManyResultsException;

/**
 * Jobcache API.
 * These operations are available:
 * <p><ul>
 * <li>JobcacheManager.updateJobs([List of Jobs])</li>
 * <li>JobcacheManager.addOrUpdateJobs([List of Jobs])</li>
 * <li>JobcacheManager.deleteJob([Job id])</li>
 * <li>JobcacheManager.getJob([Job id])</li>
 * <li>JobcacheManager.getJobs()</li>
 * <li>JobcacheManager.getUserJobs([user])</li>
 * <li>JobcacheManager.getHostJobs([host])</li>
 * <li>JobcacheManager.getJobsWithSpooler()</li>
 * <li>JobcacheManager.getJobsWithSpooler([spoolerUri])</li>
 * <li>JobcacheManager.getJobsWithoutSpooler()</li>
 * <li>JobcacheManager.getJobsWithSpoolerOrYoungerThan([date in millis])</li>
 * <li>JobcacheManager.getUserJobsWithSpoolerOrYoungerThan([user], [date in millis])</li>
 * <li>JobcacheManager.getHostJobsWithSpoolerOrYoungerThan([host], [date in millis])</li>
 * <li>JobcacheManager.getActiveJobsOlderThan([date in millis])</li>
 * <li>JobcacheManager.getActiveJobsInQueue([queue name])</li>
 * <li>JobcacheManager.deleteAllJobs()</li>
 * <li>JobcacheManager.deleteJobsWithoutSpooler()</li>
 * <li>JobcacheManager.deleteJobsWithoutSpoolerOlderThan([date in millis])</li>
 * <li>JobcacheManager.getJobsCount()</li>
 * <li>JobcacheManager.removeSpoolerFromJobs([List of Jobs])</li>
 * <li>JobcacheManager.addOrUpdateGridError([GridError])</li>
 * <li>JobcacheManager.getValidGridError([GridClusterPair])</li>
 * </ul><p>
 * */
public class JobcacheManager extends DatabaseManager {

    /**
     * Table registry handed to every DatabaseConfiguration: each entry maps a DatabaseModel to a
     * mapper class for each DatabaseSystem constant. The double-brace EnumMap subclasses fill
     * their maps in an instance initializer that loops over DatabaseSystem.values(), so every
     * constant, including one added later, gets an entry through the loop's fallback branch. The
     * outer list is unmodifiable; the maps inside it are plain EnumMaps.
     */
    public static final List<DatabaseTable> JOBCACHE_TABLES = Collections.unmodifiableList(Arrays.asList(
            new DatabaseTable(DatabaseModel.JOBCACHE_VERSION, new EnumMap<DatabaseSystem, Class<?>>(DatabaseSystem.class) {{
                for (DatabaseSystem dbs : DatabaseSystem.values()) {
                    // The version table uses the same mapper on every system.
                    put(dbs, VersionMapper.class);
                }
            }}),
            new DatabaseTable(DatabaseModel.JOBS, new EnumMap<DatabaseSystem, Class<?>>(DatabaseSystem.class) {{
                for (DatabaseSystem dbs : DatabaseSystem.values()) {
                    // Jobs get their own mappers on MySQL, Oracle and SQL Server; any other
                    // constant falls to DefaultJobMapper in the default branch.
                    switch (dbs) {
                        case MYSQL:
                            put(dbs, MySQLJobMapper.class);
                            break;
                        case ORACLE:
                            put(dbs, OracleJobMapper.class);
                            break;
                        case SQLSERVER:
                            put(dbs, SQLServerJobMapper.class);
                            break;
                        default:
                            put(dbs, DefaultJobMapper.class);
                    }
                }
            }}),
            new DatabaseTable(DatabaseModel.GRID_ERRORS, new EnumMap<DatabaseSystem, Class<?>>(DatabaseSystem.class) {{
                for (DatabaseSystem dbs : DatabaseSystem.values()) {
                    // Only Oracle has its own grid-error mapper; every other system shares
                    // DefaultGridErrorMapper.
                    put(dbs, dbs == DatabaseSystem.ORACLE ? OracleGridErrorMapper.class : DefaultGridErrorMapper.class);
                }
            }})
    ));

    /**
     * Classpath location of the MyBatis configuration, passed by all three constructors.
     */
    public static final String MYBATIS_CONFIG_XML = "com/ef/grid/jobcache/data/mybatis-config.xml";

    private static final String GET_JOB_ERROR_PREFIX = "Error getting job or job array id: ";
    private static final String ADD_UPDATE_JOBS_ERROR_PREFIX = "Error adding or updating jobs: ";
    private static final String DELETE_JOB_ERROR_PREFIX = "Error deleting job or job array id: ";

    /**
     * Divisor of the batch check in updateJobs and addOrUpdateJobs. With 1, a commit follows every
     * counted write. With 0, the long modulo throws ArithmeticException, and the loop's catch
     * wraps it in JobcacheException on the first job.
     */
    private final long commitBatchSize;

    /**
     * Test constructor that always runs the version check and sets no custom driver.
     */
    @VisibleForTesting
    JobcacheManager(final String dbUrl, final String username, final String password, final long commitBatchSize)
            throws DatabaseException {

        // The table registry and config file are the same in every constructor; only driver,
        // retries and the version check differ.
        super(DatabaseConfiguration.builder()
                .url(dbUrl)
                .username(username)
                .password(password)
                .configurationFile(MYBATIS_CONFIG_XML)
                .tables(JOBCACHE_TABLES)
                .build());
        this.commitBatchSize = commitBatchSize;
        // Runs after super() so the session and mappers exist. On an empty version table,
        // getStoredVersion first writes the current version, so a fresh database passes the check.
        checkVersion(getStoredVersion());
    }

    /**
     * Same as the four-argument test constructor, but also passes a retry count into the
     * configuration.
     */
    @VisibleForTesting
    JobcacheManager(final String dbUrl, final String username, final String password, final long commitBatchSize,
                    final int retries) throws DatabaseException {

        super(DatabaseConfiguration.builder()
                .url(dbUrl)
                .username(username)
                .password(password)
                .configurationFile(MYBATIS_CONFIG_XML)
                .tables(JOBCACHE_TABLES)
                .retries(retries)
                .build());
        this.commitBatchSize = commitBatchSize;
        checkVersion(getStoredVersion());
    }

    /**
     * Shared by both factories. When checkVersion is false, the version is neither read nor
     * stored, so an empty version table stays empty.
     */
    private JobcacheManager(final String dbUrl, final String customDBDriver, final String username, final String password,
                            final long commitBatchSize, final boolean checkVersion) throws DatabaseException {

        super(DatabaseConfiguration.builder()
                .url(dbUrl)
                .customDriver(customDBDriver)
                .username(username)
                .password(password)
                .configurationFile(MYBATIS_CONFIG_XML)
                .tables(JOBCACHE_TABLES)
                .build());
        this.commitBatchSize = commitBatchSize;
        if (checkVersion) {
            checkVersion(getStoredVersion());
        }
    }

    /**
     * Version-checked factory; a DatabaseException from construction is rethrown as
     * JobcacheException with the cause kept.
     */
    public static JobcacheManager getInstance(final String dbUrl, final String customDBDriver,
                                              final String username, final String password, final long commitBatchSize)
            throws JobcacheException {

        try {
            return new JobcacheManager(dbUrl, customDBDriver, username, password, commitBatchSize, true);
        } catch (DatabaseException e) {
            throw new JobcacheException("Error creating JobcacheManager: " + e.getMessage(), e);
        }
    }

    /**
     * Like getInstance but without getStoredVersion or checkVersion, so a stored version older
     * than the current one is still accepted.
     */
    public static JobcacheManager getUncheckedInstance(final String dbUrl, final String customDBDriver,
                                                       final String username, final String password, final long commitBatchSize)
            throws JobcacheException {

        try {
            return new JobcacheManager(dbUrl, customDBDriver, username, password, commitBatchSize, false);
        } catch (DatabaseException e) {
            throw new JobcacheException("Error creating JobcacheManager without version check: " + e.getMessage(), e);
        }
    }

    /**
     *
     * @param id job or array id
     * @param jobManager the job manager of the job
     * @param clusterId the cluster of the job
     * @return a list holding the matching Job if it is not an array, the list of matching jobs otherwise
     * @throws JobcacheException
     */
    public List<Job> getJob(String id, String jobManager, String clusterId) throws JobcacheException {
        // Only id and jobManager are required; clusterId goes to the mapper as given, null or
        // empty included.
        if (EfUtils.isVoid(id) || EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("(id) and (jobManager) parameters cannot be null or empty");
        }
        try {
            // Tries a single-row match first. If more than one row matches, MyBatis throws
            // TooManyResultsException, which the first catch turns into a message listing the
            // matching rows.
            Job job = getJobMapper().getJob(id, clusterId, jobManager);
            if (job != null) {
                List<Job> jobs = new ArrayList<>();
                jobs.add(job);
                return jobs;
            } else {
                // No single job matched, so the id is looked up as an array id and the mapper's
                // list is returned as is.
                return getJobMapper().getJobArray(id, clusterId, jobManager);
            }
        } catch (TooManyResultsException ex) {
            // Builds a Job from the three parameters only to reuse
            // getTooManyResultExceptionMessage, which queries the matching rows again for the
            // message.
            final String message = GET_JOB_ERROR_PREFIX + getTooManyResultExceptionMessage("get", new Job(id, clusterId, jobManager));
            throw new JobcacheException(message, ex);
        } catch (Exception e) {
            // Any other failure is wrapped with all three parameters and the cause's message.
            final String message = GET_JOB_ERROR_PREFIX + String.format("arrayId(%s) jobManager(%s) clusterId(%s): %s", id, jobManager, clusterId, e.getMessage());
            throw new JobcacheException(message, e);
        }
    }

    /**
     * Returns all jobs without filters
     */
    public List<Job> getJobs() throws JobcacheException {
        try {
            // getJobs takes id, cluster id, job manager, user and host in that order; null is
            // passed for every filter here.
            return getJobMapper().getJobs(null, null, null, null, null);
        } catch (Exception e) {
            throw new JobcacheException("Error getting all jobs: " + e.getMessage(), e);
        }
    }

    /**
     * Returns all jobs for a given JobManager and a given ClusterId
     */
    public List<Job> getJobs(String jobManager, String clusterId) throws JobcacheException {
        if (EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("(jobManager) parameter cannot be null or empty");
        }
        try {
            // clusterId is not checked, so null or empty is handed to the mapper unchanged.
            return getJobMapper().getJobs(null, clusterId, jobManager, null, null);
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs ( jobManager(" + jobManager + ") clusterId(" + clusterId + ") ): "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Returns all jobs which have the given userName for a given JobManager and a given ClusterId
     */
    public List<Job> getUserJobs(String user, String jobManager, String clusterId) throws JobcacheException {
        if (EfUtils.isVoid(user) || EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("(user) and (jobManager) parameters cannot be null or empty");
        }
        try {
            // The user goes in the fourth argument of getJobs; the host slot stays null.
            return getJobMapper().getJobs(null, clusterId, jobManager, user, null); 
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs ( user (" + user + ") jobManager(" + jobManager + ") clusterId (" + clusterId + ") ): "
                    + e.getMessage(), e);
        }        
    }
    
    /**
     * Returns all jobs running on the given host for a given JobManager and a given ClusterId
     */
    public List<Job> getHostJobs(String host, String jobManager, String clusterId) throws JobcacheException {
        if (EfUtils.isVoid(host) || EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("(host) and (jobManager) parameters cannot be null or empty");
        }
        try {
            // The host goes in the fifth argument of getJobs; the user slot stays null.
            return getJobMapper().getJobs(null, clusterId, jobManager, null, host); 
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs ( host (" + host + ") jobManager(" + jobManager + ") clusterId (" + clusterId + ") ): "
                    + e.getMessage(), e);
        }        
    }

    /**
     * Returns all jobs monitored by any spooler
     */
    public List<Job> getJobsWithSpooler() throws JobcacheException {
        try {
            return getJobMapper().getJobsWithSpooler();
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs with a spooler: " + e.getMessage(), e);
        }
    }

    /**
     * Returns all jobs monitored by the given spooler
     * 
     * @param spoolerUri the spooler uri
     * @throws JobcacheException
     */
    public List<Job> getJobsWithSpooler(String spoolerUri) throws JobcacheException {
        if (EfUtils.isVoid(spoolerUri)) {
            throw new IllegalArgumentException("(spoolerUri) parameter cannot be null or empty");
        }
        try {
            // Reuses the spooler-or-younger query with only the spooler uri set and timestamp 0L.
            return getJobMapper().getJobsWithSpoolerOrYoungerThan(spoolerUri, null, null, null, null, 0L);
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs with spooler (" + spoolerUri + "): " + e.getMessage(), e);
        }
    }

    /**
     * Returns all jobs monitored by a given spooler related to the specified JobManager and ClusterId
     */
    public List<Job> getJobsWithSpooler(String jobManager, String clusterId, String spoolerUri) throws JobcacheException {
        if (EfUtils.isVoid(jobManager) || EfUtils.isVoid(spoolerUri)) {
            throw new IllegalArgumentException("(jobManager) and (spoolerUri) parameters cannot be null or empty");
        }
        try {
            // Same query as the one-argument overload, narrowed further by cluster id and job
            // manager.
            return getJobMapper().getJobsWithSpoolerOrYoungerThan(spoolerUri, clusterId, jobManager, null, null, 0L);
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs ( jobManager(" + jobManager + ") clusterId (" + clusterId + ") spoolerUri (" + spoolerUri + ") ): "
                    + e.getMessage(), e);
        }
    }

    /**
     * Returns all jobs that are NOT monitored by any spooler
     */
    public List<Job> getJobsWithoutSpooler() throws JobcacheException {
        try {
            return getJobMapper().getJobsWithoutSpooler();
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs without spooler: " + e.getMessage(), e);
        }
    }

    /**
     * Returns all jobs of the given JobManager and ClusterId monitored by a spooler or younger than the specified timestamp
     */
    public List<Job> getJobsWithSpoolerOrYoungerThan(String jobManager, String clusterId, long timestamp) throws JobcacheException {
        if (EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("(spoolerUri) parameter cannot be null or empty");
        }
        try {
            // No spooler uri is given, so the query is narrowed by job manager, cluster id and the
            // millisecond timestamp. The error message shows the timestamp both as ISO-8601 and
            // raw.
            return getJobMapper().getJobsWithSpoolerOrYoungerThan(null, clusterId, jobManager, null, null, timestamp);
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs ( jobManager(" + jobManager + ") clusterId (" + clusterId + ") ) younger than (" +
                    EfUtils.formatAsISO8601(timestamp) + ") timestamp (" + timestamp + "): " +
                    e.getMessage(), e);
        }
    }
    
    /**
     * Returns all jobs which have the given userName, monitored by a spooler or younger than the specified timestamp
     */
    public List<Job> getUserJobsWithSpoolerOrYoungerThan(String user, String jobManager, String clusterId, long timestamp) throws JobcacheException {
        if (EfUtils.isVoid(user) || EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("(user) and (spoolerUri) parameters cannot be null or empty");
        }
        try {
            // In this query the user is the fifth argument and the fourth (host) stays null, the
            // reverse of the order getJobs uses.
            return getJobMapper().getJobsWithSpoolerOrYoungerThan(null, clusterId, jobManager, null, user, timestamp); 
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs ( user(" + user + ") jobManager(" + jobManager + ") clusterId (" + clusterId + ") ) younger than (" +
                    EfUtils.formatAsISO8601(timestamp) + ") timestamp (" + timestamp + "): " +
                    e.getMessage(), e);
        }         
    }
    
    /**
     * Returns all jobs running on the given host, monitored by a spooler or younger than the specified timestamp
     */
    public List<Job> getHostJobsWithSpoolerOrYoungerThan(String host, String jobManager, String clusterId, long timestamp) throws JobcacheException {
        if (EfUtils.isVoid(host) || EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("(host) and (spoolerUri) parameters cannot be null or empty");
        }
        try {
            // The host goes in the fourth argument here, unlike getJobs where it is last.
            return getJobMapper().getJobsWithSpoolerOrYoungerThan(null, clusterId, jobManager, host, null, timestamp); 
        } catch (Exception e) {
            throw new JobcacheException("Error getting jobs ( host(" + host + ") jobManager(" + jobManager + ") clusterId (" + clusterId + ") ) younger than (" +
                    EfUtils.formatAsISO8601(timestamp) + ") timestamp (" + timestamp + "): " +
                    e.getMessage(), e);
        }         
    }    

    /**
     * Returns all jobs which are in an active state and have not been updated since a given timestamp.
     * 
     * @param timestamp the time in millis
     * @return a List of active Jobs older than timestamp
     */
    public List<Job> getActiveJobsOlderThan(long timestamp) throws JobcacheException {
        try {
            // No job-manager or cluster filter is applied; the timestamp alone narrows the query.
            return getJobMapper().getActiveJobsOlderThan(timestamp);
        } catch (Exception e) {
            throw new JobcacheException("Error getting active jobs older than (" + EfUtils.formatAsISO8601(timestamp) + ") timestamp (" + timestamp + "): " +
                    e.getMessage(), e);
        }        
    }
    
    /**
     * No argument is validated. The mapper takes the queue first, then cluster id and job manager.
     */
    public List<Job> getActiveJobsInQueue(String jobManager, String clusterId, String queue) throws JobcacheException {
        try {
            return getJobMapper().getActiveJobsInQueue(queue, clusterId, jobManager);
        } catch (Exception e) {
            throw new JobcacheException("Error getting active jobs in queue (" + queue + "): " +
                    e.getMessage(), e);
        }        
    }    

    /**
     * Updates the given jobs and commits the changes
     * 
     * @param jobs the jobs to update
     */
    public void updateJobs(final List<Job> jobs) throws JobcacheException {
        // A null or empty list is a no-op and does not commit.
        if (jobs == null || jobs.isEmpty()) {
            return;
        }        

        // Pairs already invalidated during this call. contains uses GridClusterPair.equals and
        // scans the list once per job.
        List<GridClusterPair> visitedGridClusters = new ArrayList<>();
        // Starts at 1, so the batch check passes after the Nth update. For example, with
        // commitBatchSize 3 it passes when updateCount is 3 and 6, that is after the third and
        // sixth job.
        int updateCount = 1;
        for (Job job : jobs) {
            try {
                getJobMapper().updateJob(job);
                if (updateCount % commitBatchSize == 0L) {
                    getSession().commit();
                }
                updateCount++;
                GridClusterPair gcPair = new GridClusterPair(job.getJobManager(), job.getClusterId());
                if (!visitedGridClusters.contains(gcPair)) {
                    // The first job of each grid-cluster pair invalidates that pair's grid error
                    // and commits at once. That commit also flushes pending job updates, so
                    // commits do not fall strictly every commitBatchSize jobs.
                    getGridErrorMapper().invalidateGridError(gcPair);
                    getSession().commit();
                    visitedGridClusters.add(gcPair);
                }
            } catch (Exception e) {
                // The first failing job ends the loop. Jobs before it may already be committed,
                // and later jobs are not processed.
                throw new JobcacheException("Error updating " + job.toString() + ": " + e.getMessage(), e);
            }
        }
        // commit the rest
        try {
            // Commits whatever follows the last batch boundary; it runs even when the count ended
            // exactly on a boundary.
            getSession().commit();
        } catch (Exception e) {
            throw new JobcacheException("Error updating job list: " + e.getMessage(), e);
        }
    }

    /**
     * Adds or updates the given jobs and commits the changes
     * 
     * @param jobs the jobs to add or update
     * @return List of job that changed status
     */
    public List<Job> addOrUpdateJobs(final List<Job> jobs) throws JobcacheException {
        // Null or empty input returns an immutable empty list without committing.
        if (jobs == null || jobs.isEmpty()) {
            return Collections.<Job>emptyList();
        }        

        List<GridClusterPair> visitedGridClusters = new ArrayList<>();
        List<Job> statusChangedJobs = new ArrayList<>();
        int updateCount = 1;
        for (Job job : jobs) {
            try {
                // Only in-place updates advance the batch counter. Inserts and re-created rows are
                // committed inside addOrUpdateJob itself.
                if (addOrUpdateJob(job, statusChangedJobs)) {
                    if (updateCount % commitBatchSize == 0L) {
                        getSession().commit();
                    }
                    updateCount++;
                }
                // Invalidation runs once per grid-cluster pair per call, as in updateJobs.
                GridClusterPair gcPair = new GridClusterPair(job.getJobManager(), job.getClusterId());
                if (!visitedGridClusters.contains(gcPair)) {
                    getGridErrorMapper().invalidateGridError(gcPair);
                    getSession().commit();
                    visitedGridClusters.add(gcPair);
                }
            } catch (TooManyResultsException ex) {
                // The exception comes either from the strict-match lookup or from the
                // consolidation refusal in addOrUpdateJob. The message lists the rows stored under
                // the job's id, cluster and manager.
                final String message = ADD_UPDATE_JOBS_ERROR_PREFIX + getTooManyResultExceptionMessage("add or update", job);
                throw new JobcacheException(message, ex);
            } catch (Exception e) {
                final String message = ADD_UPDATE_JOBS_ERROR_PREFIX + String.format("Current job is %s ErrorMessage: ", job) + e.getMessage();
                throw new JobcacheException(message, e);
            }
        }
        // commit the rest
        try {
            getSession().commit();
        } catch (Exception e) {
            final String message = ADD_UPDATE_JOBS_ERROR_PREFIX + "ErrorMessage: " + e.getMessage();
            throw new JobcacheException(message, e);
        }
        // Holds each job that was inserted or whose status differs from its stored row, in input
        // order. It is not returned when an exception ends the loop.
        return statusChangedJobs;
    }

    /**
     * Adds or updates a Job. The Job is first matched strictly; otherwise it is consolidated
     * with the stored jobs having the same id and JobManager.
     * 
     * @param job the Job to add or update
     * @param statusChangedJobs the list where a changed job is added to
     * @return true if an existing job was updated
     */
    @VisibleForTesting
    boolean addOrUpdateJob(Job job, final List<Job> statusChangedJobs) throws DatabaseException {
        // Stays false for inserts and re-created rows. Only the strict-match update and step 6 set
        // it.
        boolean isUpdate = false;
        // Matches on id, cluster id and job manager together. More than one row makes MyBatis
        // throw TooManyResultsException out of this method.
        Job cachedJob = getJobMapper().getJobStrictMatch(job.getId(), job.getClusterId(), job.getJobManager());
        if (cachedJob != null) {
            getJobMapper().updateJob(job);
            isUpdate = true;
            // Objects.equals lets either status be null. On a change the incoming job is queued,
            // not the stored one.
            if (!Objects.equals(cachedJob.getStatus(), job.getStatus())) {
                statusChangedJobs.add(job);
            }
        } else {
            // Populates the job clusterId from previous records with the same id and JobManager
            List<Job> storedJobs = getJobMapper().getJobs(job.getId(), null, job.getJobManager(), null, null);
            // From here on, stored and incoming cluster ids are used through isEmpty and equals,
            // so they must be non-null strings.
            if (storedJobs != null && !storedJobs.isEmpty()) {
                // 1. collect the distinct non empty ClusterIds of the stored records
                Set<String> distinctNonEmptyClusters = new HashSet<>();
                for (Job storedJob : storedJobs ) {
                    // Empty cluster ids are left out, so stored rows under "", "c1" and "c1" give
                    // the set {c1}.
                    if (!storedJob.getClusterId().isEmpty()) {
                        distinctNonEmptyClusters.add(storedJob.getClusterId());
                    }
                }
                // 2. a job with empty clusterId matching multiple distinct clusters cannot be consolidated
                if (job.getClusterId().isEmpty() && distinctNonEmptyClusters.size() > 1) {
                    // Commits pending work in the session, such as earlier batched updates, before
                    // the exception ends the call.
                    getSession().commit();
                    // For example, an incoming cluster "" against stored rows under "c1" and "c2"
                    // gives a set of two, so there is no single cluster to merge into.
                    throw new TooManyResultsException(
                        String.format("Cannot consolidate job ( %s, %s ) because multiple distinct clusters exist: %s",  
                                job.getId(), job.getJobManager(), distinctNonEmptyClusters )
                    );
                }                   
                // Find job to be kept...
                // 3. pick the first record if the job has an empty clusterId,
                //    otherwise the first record with an empty clusterId
                for (Job candidateJob : storedJobs) {
                    // With an empty incoming cluster, the first stored row is kept whatever its
                    // cluster. Otherwise only a stored row with an empty cluster qualifies, so an
                    // incoming "c2" against rows only under "c1" finds none and reaches the insert
                    // below.
                    if (job.getClusterId().isEmpty() || candidateJob.getClusterId().isEmpty()) {
                        cachedJob = candidateJob;
                        break;
                    }
                } 
                // cachedJob was null on entry to this branch, so non-null here means a candidate
                // was chosen.
                if (cachedJob != null) {
                    // 4. delete all jobs with a different clusterId
                    for (Job storedJob : storedJobs) {
                        // Rows in the kept row's cluster survive. For example, with incoming "c2"
                        // and stored rows under "" and "c1", the "" row is kept and the "c1" row
                        // deleted.
                        if (!storedJob.getClusterId().equals(cachedJob.getClusterId())) {
                            getJobMapper().deleteJob(storedJob.getId(), storedJob.getClusterId(), storedJob.getJobManager());
                        }
                    }                        
                    // 5. recreate job if it has an empty clusterId
                    if (cachedJob.getClusterId().isEmpty()) {
                        // The kept row has no cluster, so it is replaced by the incoming job under
                        // the job's own cluster id ("c2" in the example) and committed at once;
                        // isUpdate stays false.
                        getJobMapper().deleteJob(cachedJob.getId(), cachedJob.getClusterId(), cachedJob.getJobManager());
                        getJobMapper().addJob(job);
                        getSession().commit();
                    // 6. selected record w/ non empty ClusterId: update with new one...
                    } else {
                        // This branch is reached only when the incoming cluster is empty and the
                        // kept row has one, for example incoming "" with a stored row under "c1".
                        // A clone takes the stored cluster so the update targets that row.
                        Job jobCopy = job.clone();
                        jobCopy.setClusterId(cachedJob.getClusterId());
                        getJobMapper().updateJob(jobCopy);
                        isUpdate = true;
                    }
                    // 7. notify status change
                    if (!Objects.equals(cachedJob.getStatus(), job.getStatus())) {
                        statusChangedJobs.add(job);
                    }
                }
            }                
            // Nothing was stored, or no row could be kept: the job is inserted, committed at once,
            // reported as changed, and the method returns false.
            if (cachedJob == null) {
                getJobMapper().addJob(job);
                getSession().commit();
                statusChangedJobs.add(job);
            }
        }
        return isUpdate;
    }    

    /**
     * Single-pair form of the invalidation done by the bulk writers; clusterId is not checked.
     */
    public void invalidateGridError(final String jobManager, final String clusterId) throws JobcacheException {
        if (EfUtils.isVoid(jobManager)) {
            throw new IllegalArgumentException("Parameter (jobManager) cannot be null or empty");

        }
        GridClusterPair gcPair = new GridClusterPair(jobManager, clusterId);

        try {
            getGridErrorMapper().invalidateGridError(gcPair);
            getSession().commit();
        } catch (Exception tryUpdate) {
            // retry once
            try {
                // Repeats the same call on the same session. The first exception is dropped; only
                // the second failure is reported.
                getGridErrorMapper().invalidateGridError(gcPair);
                getSession().commit();
            } catch (Exception e) {
                throw new JobcacheException("Error invalidating grid error for grid ("
                        + gcPair.getGrid() + "), cluster (" + gcPair.getCluster() + "): " + e.getMessage(), e);
            }
        }
    }

    /**
     * id, jobManager and clusterId are not validated. Like getJob, it probes for a single job
     * first, then deletes either that row or the array's rows, and one commit covers both cases.
     */
    public void deleteJob(final String id, String jobManager, String clusterId) throws JobcacheException {
        try {
            Job job = getJobMapper().getJob(id, clusterId, jobManager);
            if (job != null) {
                // the above job is a single job
                getJobMapper().deleteJob(id, clusterId, jobManager);
            } else {
                // the above is an array job
                getJobMapper().deleteJobArray(id, clusterId, jobManager);
            }
            getSession().commit();
        } catch (TooManyResultsException ex) {
            final String message = DELETE_JOB_ERROR_PREFIX + getTooManyResultExceptionMessage("delete", new Job(id, clusterId, jobManager));
            throw new JobcacheException(message, ex);
        } catch (Exception e) {
            final String message = DELETE_JOB_ERROR_PREFIX + String.format("arrayId(%s) jobManager(%s) clusterId(%s): %s", id, jobManager, clusterId, e.getMessage());
            throw new JobcacheException(message, e);
        }
    }

    public void deleteAllJobs() throws JobcacheException {
        try {
            // Runs the job mapper's emptyTable and commits; a failure skips the commit and is
            // wrapped.
            getJobMapper().emptyTable();
            getSession().commit();
        } catch (Exception e) {
            throw new JobcacheException("Error deleting all jobs: " + e.getMessage(), e);
        }
    }

    public void deleteJobsWithoutSpooler() throws JobcacheException {
        try {
            // Uses the current time as the cutoff, so this behaves as
            // deleteJobsWithoutSpoolerOlderThan(System.currentTimeMillis()).
            getJobMapper().deleteJobsWithoutSpoolerOlderThan(System.currentTimeMillis());
            getSession().commit();
        } catch (Exception e) {
            throw new JobcacheException("Error deleting jobs without spooler: " + e.getMessage(), e);
        }
    }

    public void deleteJobsWithoutSpoolerOlderThan(final long timestamp) throws JobcacheException {
        try {
            // The millisecond timestamp is compared by the mapper; the error message shows only
            // the raw value.
            getJobMapper().deleteJobsWithoutSpoolerOlderThan(timestamp);
            getSession().commit();
        } catch (Exception e) {
            throw new JobcacheException("Error deleting jobs without spooler older than (" + timestamp + "): "
                    + e.getMessage(), e);
        }
    }

    /**
     * All removals share one commit at the end, with no batching. A failure stops the loop before
     * this method commits the earlier removals.
     */
    public void removeSpoolerFromJobs(final List<Job> jobs) throws JobcacheException {
        if (jobs == null || jobs.isEmpty()) {
            return;
        }        

        for (Job job : jobs) {
            try {
                getJobMapper().removeSpoolerUri(job);
            } catch (Exception e) {
                throw new JobcacheException("Error removing spooler uri for " + job.toString() + ": " + e.getMessage(), e);
            }
        }
        try {
            getSession().commit();
        } catch (Exception e) {
            throw new JobcacheException("Error removing spooler uri for job list: " + e.getMessage(), e);
        }
    }

    public int getJobsCount() throws JobcacheException {
        try {
            // The count comes straight from the job mapper as an int.
            return getJobMapper().getJobsCount();
        } catch (Exception e) {
            throw new JobcacheException("Error getting job count: " + e.getMessage(), e);
        }
    }
    
    public List<GridClusterPair> getGridClusters() throws JobcacheException {
        try {
            // Grid-cluster pairs are read through the job mapper, not the grid-error mapper.
            return getJobMapper().getGridClusters();
        } catch (Exception ge) {
            throw new JobcacheException("Error getting grid-cluster pairs: " + ge.getMessage(), ge);
        }
    }

    public List<GridError> getGridErrors() throws JobcacheException {
        try {
            return getGridErrorMapper().getGridErrors();
        } catch (Exception ge) {
            throw new JobcacheException("Error getting grid errors: " + ge.getMessage(), ge);
        }
    }

    public GridError getValidGridError(final GridClusterPair gcPair) throws JobcacheException {
        // Delegates with timestamp 0L as the lower bound.
        return getValidGridErrorNewerThan(gcPair, 0L);
    }

    public GridError getValidGridErrorNewerThan(final GridClusterPair gcPair, final long timestamp) throws JobcacheException {
        if (gcPair == null) {
            throw new IllegalArgumentException("(gcPair) parameter cannot be null");
        }
        try {
            List<GridError> gridErrors = getGridErrorMapper().getValidGridErrorNewerThan(gcPair, timestamp);
            // Only the first entry of the mapper's list is returned, so the mapper's ordering
            // decides which error wins; null means none matched.
            return (gridErrors == null || gridErrors.isEmpty()) ? null : gridErrors.get(0);
        } catch (Exception e) {
            throw new JobcacheException(String.format("Error getting grid error for grid (%s) and cluster (%s): %s",
                    gcPair.getGrid(), gcPair.getCluster(), e.getMessage()), e);
        }
    }

    public void addOrUpdateGridError(final GridError gridError) throws JobcacheException {
        try {
            // Insert is tried first. Any failure of the insert or its commit falls back to
            // updateGridError, and only a failure of that update is reported.
            getGridErrorMapper().addGridError(gridError);
            getSession().commit();
        } catch (Exception tryUpdate) {
            try {
                getGridErrorMapper().updateGridError(gridError);
                getSession().commit();
            } catch (Exception e) {
                throw new JobcacheException("Error adding or updating " + gridError.toString() + ": " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Reads the stored version. An empty or missing one is replaced by Version.getCurrent() and
     * written before being returned, so a fresh database reports the current version.
     */
    public String getStoredVersion() throws JobcacheException {
        try {
            VersionMapper versionMapper = getVersionMapper();
            String version = versionMapper.getVersion();
            if (EfUtils.isVoid(version)) {
                version = Version.getCurrent();
                // store the current version, updating it if adding fails
                try {
                    // Add first, update if the add fails. A failure of the update reaches the
                    // outer catch and is wrapped.
                    versionMapper.addVersion(version);
                    getSession().commit();
                } catch (Exception tryUpdate) {
                    versionMapper.updateVersion(version);
                    getSession().commit();
                }
            }
            return version;
        } catch (Exception e) {
            throw new JobcacheException("Error getting or storing database version: " + e.getMessage(), e);
        }
    }

    @VisibleForTesting
    JobMapper getJobMapper() throws DatabaseException {
        // getMapper looks the mapper up by the same DatabaseModel key used in JOBCACHE_TABLES, so
        // the cast holds only if each class registered for JOBS is a JobMapper.
        return (JobMapper) getMapper(DatabaseModel.JOBS);
    }

    @VisibleForTesting
    GridErrorMapper getGridErrorMapper() throws DatabaseException {
        // Same lookup for GRID_ERRORS; the cast requires the registered grid-error classes to be
        // GridErrorMapper types.
        return (GridErrorMapper) getMapper(DatabaseModel.GRID_ERRORS);
    }

    private VersionMapper getVersionMapper() throws DatabaseException {
        return (VersionMapper) getMapper(DatabaseModel.JOBCACHE_VERSION);
    }

    private void checkVersion(final String storedVersion) throws VersionException {
        // Called by the checked constructors with the value from getStoredVersion. The message
        // reports both the stored version and Version.getCurrent().
        if (Version.isNewerThan(storedVersion)) {
            throw new VersionException(String.format("Old job cache version (%s) detected: new version is (%s). " +
                    "Please disable the job cache and contact Acme Support", storedVersion, Version.getCurrent()));
        }
    }

    @VisibleForTesting
    protected String getTooManyResultExceptionMessage(final String operation, final Job job) {
        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append(String.format("Cannot %s %s because the query with parameters", operation, job))
            .append(String.format(" id(%s), cluster(%s), jobmanager(%s)", job.getId(), job.getClusterId(), job.getJobManager()))
            .append(" did not return a unique result");
        // add current Job list matching Job...
        try {
            List<Job> storedJobs = getJobMapper().getJobs(job.getId(), job.getClusterId(), job.getJobManager(), null, null);
            errorBuilder.append(String.format(", results are %s", storedJobs.toString()));
        }catch (DatabaseException e) {
        }
        return errorBuilder.toString();
    }
}
