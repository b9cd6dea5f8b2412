/*
 * Produces a GridML job list for a grid and an optional cluster, optionally narrowed to a user or
 * host. Before listing, it refreshes from the backend the job ids given in the updateIds
 * parameter, plus the ids stored in the session that match this grid and cluster. After a refresh
 * it stores the request's ids, prefixed as grid:cluster:id, in the session for the next call, or
 * clears the session value when the request had none. The list holds jobs that have a spooler or
 * are newer than the hide timeout. Configuration, authorization and cache exceptions become an
 * EFErrorException.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;

public class ListJobs extends AbstractJobcacheScriptlet {
	
    private static final String PARAM_HOST = "host";
    private static final String PARAM_UPDATE_IDS = "updateIds";
    /**
     * Session key whose value is a newline-separated list of grid:cluster:jobid entries, written
     * further down in run.
     */
    private static final String GRID_JOBCACHE_SESSION_UPDATE_IDS = "GRID_JOBCACHE_SESSION_UPDATE_IDS";
	      
	public ListJobs(ScriptletEnvironment raldanor){
    	super(raldanor);
	}

	public final String run() throws EFErrorException {
   	
		final String grid    = getNotEmptyProperty("grid");
		final String cluster = getProperty("cluster", "");	
   		final String host   = getProperty(PARAM_HOST, "");		
		final String user = getProperty("user", "");	
		final String jobids = getProperty(PARAM_UPDATE_IDS, "");
		
       	try (JobcacheManager jobcacheManager = createJobcacheManager()) {

   			// Runs before any backend update or listing.
   			checkValidGridError(grid, cluster, jobcacheManager);
   			
			// This is an additional update process that considers update requests from the request
			String[] jobList = jobids.split("\n");
			// Prefixes each non-blank id with grid and cluster; for example, grid "g", cluster ""
			// and ids "12\n13" become "g::12\ng::13". Blank lines stay blank.
			for (int i = 0; i < jobList.length; ++i) {
				if (!EfUtils.isVoid(jobList[i])) {
					jobList[i] = grid + ":" + cluster + ":" + jobList[i] ;
				}
			}
			String composedJobids = StringUtils.join(jobList,"\n");
			if (!EfUtils.isVoid(composedJobids)) {
				getLog().debug(String.format("Jobs to be updated from the request: %s", composedJobids));
			}
						
			// Starts from the unprefixed request ids, because updateJobs receives grid and cluster
			// separately.
			StringBuilder updateJobidsBuilder  = new StringBuilder(jobids);
			
			// This is an additional update process that considers update requests from the session 
			String sessionJobids = (String) raldanor().getSessionMap().get(GRID_JOBCACHE_SESSION_UPDATE_IDS);
			if (!EfUtils.isVoid(sessionJobids)) {
				getLog().debug(String.format("Jobs to be updated from the session variable: %s", sessionJobids));
				for (String sessionJob : sessionJobids.split("\n")) {
					// String.split drops trailing empty strings, so "g::13" gives three parts
					// ["g","","13"] while "g:c:" gives only two and is skipped.
					String[] sessionJobInfo = sessionJob.split(":");
					// The grid must match exactly; the cluster matches when either side is empty
					// or both are equal. Only the id part is appended.
					if (sessionJobInfo.length == 3 &&
						grid.equals(sessionJobInfo[0]) && 
						(EfUtils.isVoid(sessionJobInfo[1]) || EfUtils.isVoid(cluster) || cluster.equals(sessionJobInfo[1]))) {
						// Here it checks grid:cluster
						// Since the request and session vars are with respect to particular cluster and grid
						// and this filter must be done
						updateJobidsBuilder.append("\n").append(sessionJobInfo[2]);
					}
				}
			}
			
			String updateJobids = updateJobidsBuilder.toString();
			if (!EfUtils.isVoid(updateJobids)) {
				getLog().debug(String.format("Updating jobs for grid (%s), cluster (%s): %s", 
						grid, cluster, updateJobids));
   				List<Job> statusChangedJobs = updateJobs(jobcacheManager, updateJobids, grid, cluster);
   				notifyJobStatusUpdates(statusChangedJobs);
			
				// Runs only after a refresh. If the request carried no ids, the session value is
				// cleared, so session ids are refreshed once. Otherwise the request's prefixed ids
				// replace it and are refreshed again on the next call.
				if (EfUtils.isVoid(composedJobids)) {
					// Unset the session variable
					raldanor().getSessionMap().put(GRID_JOBCACHE_SESSION_UPDATE_IDS, null);
					getLog().debug(String.format("Unsetting %s", GRID_JOBCACHE_SESSION_UPDATE_IDS));
				} else {
					// Update the session variable
					raldanor().getSessionMap().put(GRID_JOBCACHE_SESSION_UPDATE_IDS, composedJobids);
					getLog().debug(String.format("Setting %s=%s", GRID_JOBCACHE_SESSION_UPDATE_IDS, composedJobids));
				}
			} 
					
			// This is the main process that simply lists the jobs based on the parameteres
   			List<Job> jobs = listJobs(jobcacheManager, user, grid, host, cluster);

			StringBuilder gridML = new StringBuilder();
	    	// With no cluster given, the first job's cluster id fills the cluster attribute; with
	    	// no jobs, the attribute stays empty.
	    	String targetCluster = EfUtils.isVoid(cluster) && jobs.size() > 0 ? 
	    			         jobs.get(0).getClusterId() : 
	    			         cluster;
				
	        // Grid and cluster are XML-attribute encoded, while each job's GridML is appended as
	        // returned.
	        gridML.append(String.format("<grid:job-list type=\"%s\" cluster=\"%s\" " //
	                + "xmlns:grid=\"http://www.raldanor.com/2000/GRID\">\n", Encode.forXmlAttribute(grid), Encode.forXmlAttribute(targetCluster)));
	        for (Job job: jobs) {
	                   gridML.append(job.getGridML());
	           }        
	        gridML.append("</grid:job-list>\n");
	        
	        return gridML.toString();
    	}  catch (MissingConfigurationException | UnauthorizedOperationException | JobcacheException exc) {
       		getLog().error("Error listing jobs from cache: " + exc.getMessage(), exc);
    		throw new EFErrorException("Error listing jobs from cache", exc.getMessage());
    	}
	}
    
    private List<Job> listJobs(JobcacheManager jobcacheManager, String user, String grid, String host, String cluster)
    		throws JobcacheException {
		// Cutoff timestamp in milliseconds; with a one-hour timeout, the lists keep jobs started
		// within the last hour plus any job with a spooler. A user filter takes precedence over a
		// host filter, and with neither the whole grid and cluster is listed.
		long age = System.currentTimeMillis() - getJobHideTimeoutMillis();
    	if (!EfUtils.isVoid(user)) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("Listing jobs for user(" + user + ") cluster(" + cluster + ") job manager(" + grid + ") with spooler or younger than (" + EfUtils.formatAsISO8601(age) +
						") timestamp (" + age + ")");
			}
			return jobcacheManager.getUserJobsWithSpoolerOrYoungerThan(user, grid, cluster, age);
    	} else if (!EfUtils.isVoid(host)) {
    		if (getLog().isDebugEnabled()) {
				getLog().debug("Listing jobs for host(" + host + ") cluster(" + cluster + ") job manager(" + grid + ") with spooler or younger than (" + EfUtils.formatAsISO8601(age) +
						") timestamp (" + age + ")");
    		}
        	return jobcacheManager.getHostJobsWithSpoolerOrYoungerThan(host, grid, cluster, age);
    	} else {
    		if (getLog().isDebugEnabled()) {
				getLog().debug("Listing jobs for cluster(" + cluster + ") job manager(" + grid + ") with spooler or younger than (" + EfUtils.formatAsISO8601(age) +
						") timestamp (" + age + ")");
    		}
    		return jobcacheManager.getJobsWithSpoolerOrYoungerThan(grid, cluster, age);
    	}
    	
    }
 
    private List<Job> updateJobs(JobcacheManager jobcacheManager, String jobids, String grid, String cluster) throws EFErrorException, JobcacheException {
    	// Fetches the newline-separated ids from the backend, stores them, and returns only the
    	// jobs whose status changed, for notification.
    	List<Job> jobsToUpdate = getJobsFromBackend(jobcacheManager, jobids, grid, cluster);
        getLog().info("Updating jobs (" + jobsToUpdate + ")");
		return jobcacheManager.addOrUpdateJobs(jobsToUpdate);
    }
   
}
