package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.GridParseErrorException;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobParser;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This scriptlet invokes the job listing of every connected cluster and of every configured grid.
 * After this invocation it updates the cache for every job found.
 * Failures in these operations are recorded.
 * Furthermore, for all active jobs that haven't been updated for a pre-defined amount of time and for which
 * the containing grid cluster (so job manager and cluster compound) is not 'suspected', the status is set to
 * 'Done' in the cache.
 * 'Suspected' grid clusters are those which reported a failure DURING the listing operations
 * (see {@link TriggerLoad#cleanupCache(com.ef.grid.jobcache.JobcacheManager, java.util.Set, long)})
 */
public class TriggerLoad extends AbstractJobcacheScriptlet {
    private static final String LIST_CLUSTERS_SID = "LIST_CLUSTERS_SID"; // configuration property name for the cluster list service
    private static final String LIST_GRIDS_SID = "LIST_GRIDS_SID"; // configuration property name for the grid list service
    private final String listClusterSid;
    private final String listGridsSid;
    private final String listJobsSid;

    public 
    TriggerLoad( 
        final ScriptletEnvironment raldanor ) 
    {
        super( raldanor );
        
        listClusterSid  = getNotEmptyProperty(LIST_CLUSTERS_SID);
        listGridsSid    = getNotEmptyProperty(LIST_GRIDS_SID);
        listJobsSid     = getNotEmptyProperty( "GRID_JOBCACHE_LIST_JOBS_SID" );
    }

    public void 
    run() 
    throws MissingConfigurationException, 
           UnauthorizedOperationException,
    	   JobcacheException
    {
        // When the cache is disabled, nothing is logged and no service is invoked.
        if (!isCacheEnabled()) {
            return;
        }
        getLog().info("BEGIN");
        try (final JobcacheManager jobcacheManager = createJobcacheManager()) {

            // list clusters connected to the existing grids
            final Element clusterList = (Element)raldanor().execute(listClusterSid, new HashMap<String, String>() );
            NodeList clusters = clusterList.getElementsByTagName("grid:cluster");
            if (clusters.getLength() == 0) {
                getLog().info("There are no connected clusters");
            }
            // visited and suspected grid clusters of this cache update (see #cleanupCache)
            final Set<GridClusterPair> visitedGridClusters = new HashSet<GridClusterPair>();
            final Set<GridClusterPair> failedGridClusters = new HashSet<GridClusterPair>();
            
            // This is taken before any listing, so every job refreshed during this run is newer
            // than the cutoff and cannot be marked 'Done'.
            final long beginUpdateTimestamp = System.currentTimeMillis();

            // Update the job cache for every connected cluster
            for (int i = 0; i < clusters.getLength(); ++i){
                Element cluster = (Element)clusters.item(i);
                String grid     = cluster.getAttribute("type");
                if ("hpc".equals(grid)) { // the hpc grid type is skipped
                    continue;
                }
                GridClusterPair fullGcPair   = new GridClusterPair( grid, cluster.getAttribute("id"));
                GridClusterPair gridGcPair   = new GridClusterPair( fullGcPair.getGrid() );
                if( ! updateCache( fullGcPair, jobcacheManager )){
                    // Both the cluster pair and the grid-only pair are marked as failed, so
                    // cleanup later spares every job of this grid, not just those of this cluster.
                    failedGridClusters.add( fullGcPair );
                    failedGridClusters.add( gridGcPair );
                }
                // The grid-only pair is recorded too, so the grid loop below skips grids that
                // already had at least one cluster listed.
                visitedGridClusters.add( fullGcPair );
                visitedGridClusters.add( gridGcPair );
            }
            // Also check the grids that were not returned by the list clusters service
            final Element gridList = (Element)raldanor().execute(listGridsSid, new HashMap<String, String>() );
            final Set<String> grids = getGrids( gridList );
            for( final String grid : grids ) {
                // Blank grid ids and the hpc type are skipped, as in the cluster loop.
                if( StringUtils.isBlank(grid) || "hpc".equals(grid)){
                    continue;
                }
                final GridClusterPair gridGcPair = new GridClusterPair( grid );
                // A configured grid is listed as a whole only when the cluster list returned none
                // of its clusters.
                if( ! visitedGridClusters.contains(gridGcPair) ){
                    getLog().info("Checking grid ("+grid+") found in configuration but not returned by the list clusters service");
                    if( ! updateCache( gridGcPair, jobcacheManager )){
                        // Only the grid-only pair is added here, which still matches every job of
                        // the grid in the cleanup filter.
                        failedGridClusters.add( gridGcPair );
                    }
                }
            }
            
            cleanupCache(jobcacheManager, failedGridClusters, beginUpdateTimestamp);
            
        } catch (Throwable t){
            getLog().error("Error in the processing", t );
        }
        getLog().info("END");
    }
    
    /**
     * Retrieves the set of grid ids from the gridList element
     */
    private Set<String> 
    getGrids( final Element gridList )
    {
        // A set, so a grid id listed more than once is updated only once.
        final Set<String> grids = new HashSet<String>();
        final NodeList gridElems = gridList.getElementsByTagName("grid:grid");
        for (int i = 0; i < gridElems.getLength(); ++i){
            final Element grid = (Element)gridElems.item(i);
            grids.add( grid.getAttribute("id") );
        }
        return grids;
    }

    /**
    * Invoke the job listing service for the grid cluster and update the 
    * cached data.
    * 
    * @param gcPair the grid cluster to list the jobs of
    * @param jobcacheManager the job cache
    * @return true if operation was successful; false in the case of errors
    */
    private boolean 
    updateCache( 
        final GridClusterPair gcPair, 
        final JobcacheManager jobcacheManager )
    throws JobcacheException 
    {
        return listUpdateJobs( gcPair, jobcacheManager );
    }

    /**
    * list the jobs of the specified cluster and update the cache.
    * The jobs whose status changed are notified.
    * 
    * @param gcPair pair cluster-grid type
    * @param jobcacheManager the job cache
    * @return true if operation was successful; false in the case of errors
    */
    private boolean 
    listUpdateJobs(
        final GridClusterPair gcPair, 
        final JobcacheManager jobcacheManager )
    throws JobcacheException 
    {
        final String  clusterId = gcPair.getCluster();
        final String  clusterType = gcPair.getGrid();
        
        boolean       operationOk = true;
        
        try {
            final List<Job> jobs = invokeJobsProcache( listJobsSid, clusterType, clusterId );
            
            // A previously stored grid error is cleared only after the listing succeeded. If the
            // cache update below then throws, the generic catch still reports failure.
            jobcacheManager.invalidateGridError(clusterType, clusterId);

            getLog().info(String.format("Updating (%d) jobs from cluster (%s), job manager (%s)", jobs.size(), clusterId, clusterType));
            
            List<Job> statusChangedJobs = jobcacheManager.addOrUpdateJobs(jobs);
            
            notifyJobStatusUpdates(statusChangedJobs);
        } catch (GridParseErrorException gee) {
            operationOk = false;
            handleGridParseError(gee.getEFError(), clusterType, clusterId, jobcacheManager);
        } catch (Exception exc) {
            operationOk = false;
            getLog().error(String.format("Error updating job cache for cluster (%s), job manager (%s)", clusterId, clusterType), exc);
        }
        return operationOk;
    }
    
    /**
     * Looks in the cache for the active jobs not updated within the timeout before the
     * beginning of the update, whose grid cluster is not suspected, and sets the 'Done' status on them.
     */
    private void
    cleanupCache(
        final JobcacheManager jobcacheManager,
        final Set<GridClusterPair> failedGridClusters, 
        final long beginUpdateTimestamp )
    throws JobcacheException 
    {
        getLog().info("Checking for old active jobs forgot by the job scheduler");
        // The cutoff is measured back from the start of this run, not from now. With the default
        // of 2 minutes and a start of 1,000,000 ms, the cutoff is 1,000,000 - 120,000 = 880,000
        // ms. The product is computed as long because the timeout getter returns long.
        final long pastTimestamp = beginUpdateTimestamp - 60*1000*getOldActiveJobsTimeoutMinutes();
        final List<Job> oldActiveJobs = filterOnFailedGridClusters( jobcacheManager.getActiveJobsOlderThan(pastTimestamp), failedGridClusters );
        // Nothing is written to the cache when there are no stale jobs.
        if (oldActiveJobs.size() > 0) {
            getLog().warn(String.format("Setting status 'Done' to the following active jobs last updated before (%s - %s).%n%s", pastTimestamp, new Date(pastTimestamp), oldActiveJobs));
            setDoneStatus( oldActiveJobs );
            // The status is changed only on the in-memory jobs above, and this call stores them.
            jobcacheManager.updateJobs(oldActiveJobs);
        }
    }
    
    /**
     * Returns a new list containing all the jobs from jobs which does not belong to
     * any of the failedGridClusters
     */
    private List<Job>
    filterOnFailedGridClusters( 
            List<Job> jobs, 
            Set<GridClusterPair> failedGridClusters )
    {
        final List<Job> filteredJobs = new ArrayList<Job>();
        // A null result is treated the same as an empty list.
        if( jobs != null )
        for( final Job job : jobs ){
            final GridClusterPair fullGcPair = new GridClusterPair(job.getJobManager(), job.getClusterId());
            final GridClusterPair gridGcPair = new GridClusterPair(fullGcPair.getGrid());
            // A job is kept out of cleanup if either its own cluster or its whole grid reported a
            // failure.
            if( failedGridClusters.contains(fullGcPair) || failedGridClusters.contains(gridGcPair) )
                continue;
            filteredJobs.add( job );
        }
        return filteredJobs;
    }
    
    private void
    setDoneStatus( final List<Job> jobs )
    {
        for( final Job job : jobs ){
            JobParser.setStatus(job, EfUtils.JobStatus.Done.name() );
        }
    }
    
    /**
     * Active jobs not updated for longer than this timeout (in minutes) are set to 'Done'.
     */
    private long getOldActiveJobsTimeoutMinutes() 
    {
    	return getLongProperty("GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES", 2L);
    }
}
