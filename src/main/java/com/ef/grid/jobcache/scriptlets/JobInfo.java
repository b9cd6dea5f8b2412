/*
 * Builds the GridML description of one job, identified by jobid, on a grid and an optional
 * cluster. It first looks for a recorded grid error. If there is none and updateCache is true, it
 * fetches the job through the procache scriptlet, writes it into the cache and notifies any status
 * changes. Either way, the job is then read back from the cache, so cached data can still be
 * returned when the backend failed. A pending grid or parse error is thrown only if the cache has
 * no match or the combined status is not final.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.grid.jobcache.CompositeJobStatus;
import com.ef.grid.jobcache.CompositeJobStatusEvaluator;
import com.ef.grid.jobcache.GridError;
import com.ef.grid.jobcache.GridParseErrorException;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.owasp.encoder.Encode;

/**
 * It updates all the information regarding a specified job informed by the backend.
 * <p>
 * It generates the data in GridML format and put it into a specified Data scriptlets.
 * </p>
 */
public class JobInfo extends AbstractJobcacheScriptlet {
	/**
	 * Name of the property that controls the backend refresh; it defaults to "true".
	 */
	static final String PARAM_UPDATECACHE = "updateCache";

	public JobInfo(ScriptletEnvironment scriptletEnvironment) {
		super(scriptletEnvironment);
	}

	public String run() throws EFErrorException {

		final String jobInfoSid = getNotEmptyProperty("GRID_JOBCACHE_JOB_INFO_SID");
		final String jobid = getNotEmptyProperty("jobid");
		final String grid = getNotEmptyProperty("grid");
		final String cluster = getProperty("cluster", "");
		// Boolean.parseBoolean accepts only "true" in any letter case, so a value such as "yes" or
		// "1" skips the refresh.
		final String updateCache = getProperty(PARAM_UPDATECACHE, "true");

		try {
			try (JobcacheManager jobcacheManager = createJobcacheManager()) {
			
				// Passed to both invokeJobsProcache and toGridML, so whatever the procache call
				// puts here ends up in the returned GridML; it stays empty when no refresh ran.
				StringBuilder joblistSB = new StringBuilder();
				// Holds a grid or parse error instead of throwing at once, so that cached jobs can
				// still be served; the decision comes after the cache lookup.
				EFError efError = null;
				
				// If grid is faulty, don't check the procache
				try {
					GridError gridError = getCurrentGridError(grid, cluster, jobcacheManager);
					if (gridError != null) {
						// In this case, try to continue with the errors in cached jobs
						efError = gridError.getEfError();
						logDebugEFError(efError, grid, cluster);
					} else if (Boolean.parseBoolean(updateCache)) {
						Map<String, String> parameters = new HashMap<>();
						parameters.put("jobid", jobid);
						List<Job> jobs = invokeJobsProcache(jobInfoSid, grid, cluster, parameters, joblistSB);
						getLog().info(String.format("Updating job (%s) from cluster (%s), job manager (%s)", 
								jobid, cluster, grid));
						// addOrUpdateJobs returns only the jobs whose status changed, and only
						// those are notified.
						List<Job> statusChangedJobs = jobcacheManager.addOrUpdateJobs(jobs);
						notifyJobStatusUpdates(statusChangedJobs);
					}
				} catch (GridParseErrorException gpee) {
					// A procache parse failure is handled like a recorded grid error: the error is
					// remembered and the cache is still read.
					efError = gpee.getEFError();
					logDebugEFError(efError, grid, cluster);
				}
				
				// Runs whether or not the refresh happened; the result may hold several entries,
				// which are merged into one composite status below.
				List<Job> jobsResult = jobcacheManager.getJob(jobid, grid, cluster);
			
				if (jobsResult.isEmpty()) {
					// If we have efError, throw the execption from that EFError
					if (efError != null) {
						logErrorEFError(efError, grid, cluster);
						throw efError.toException();
					} 
					// Else throw that Job is not found
					throw new EFError("Job info error", String.format("Job (%s) is not found", jobid)).toException();
				}

				CompositeJobStatus status = CompositeJobStatusEvaluator.getCompositeStatus(jobsResult);

				// A final composite status means the cached data will not change, so the pending
				// error is dropped and the cached job is returned.
				if (!status.isFinalStatus() && efError != null) {	
					logErrorEFError(efError, grid, cluster);
					throw efError.toException();	
				}

				return toGridML(jobsResult, joblistSB, grid, cluster);
			}
		} catch (MissingConfigurationException | UnauthorizedOperationException | JobcacheException exc) {
			String errmsg = String.format("Error getting info or updating cache for job (%s), cluster (%s), job manager (%s): %s", 
					jobid, cluster, grid, exc.getMessage());			
			getLog().error(errmsg, exc);
			throw new EFErrorException("Error retrieving job information from cache", errmsg);
		}
	}

	@Override
	protected void addExtraTagsAfterJoblist(List<Job> jobs, StringBuilder joblistSB) {
		Job job = jobs.get(0);
		// Reads only the first job, so the list must not be empty. The spooler tag is added only
		// for the owner and only when a spooler URI exists, and the URI is XML-attribute encoded.
		if (getUser().equals(job.getOwner()) && !EfUtils.isVoid(job.getSpoolerUri())) {
			joblistSB.append(String.format("<ef:show-spooler uri=\"%s\" compact=\"true\" />\n", Encode.forXmlAttribute(job.getSpoolerUri())));
		}
	}

}
