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
import com.ef.grid.jobcache.SpoolerStatusUpdater;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.repository.SpoolerDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class finds all jobs that have a specified spooler directory, and updates 
 * all the retrieved jobs' status and information found by the associated grid backend. 
 * <p>
 * It relies primarily on the cache data and additionally on the jobs procache.
 * </p>
 * <p>
 * It generates the data in GridML format and put it into a specified Data scriptlets.
 * </p>
 */ 
public class SpoolerJobs extends AbstractJobcacheScriptlet {
	
	static final String PARAM_SPOOLERDIR = "spoolerdir";
	static final String PARAM_SPOOLER_JOBS_SID = "SPOOLER_JOBS_SID";

	public SpoolerJobs(ScriptletEnvironment scriptletEnvironment) {
		super(scriptletEnvironment);
	}

	public String run() throws EFErrorException {
		
		final String spoolerJobsSid = getNotEmptyProperty(PARAM_SPOOLER_JOBS_SID);
		final String spoolerdir = getProperty(PARAM_SPOOLERDIR);
		final String grid = getNotEmptyProperty("grid");
		final String cluster = getProperty("cluster", "");
		String spoolerUri = "spooler://" + spoolerdir;
		
		try (JobcacheManager jobcacheManager = createJobcacheManager()) {
		
			StringBuilder joblistSB = new StringBuilder();
			EFError efError = null;
			EFError procacheEfError = null;
					
			// The loop body runs at most once, and break is used as an early exit from the update
			// step.
			for (;;) {
				try {
					GridError gridError = getCurrentGridError(grid, cluster, jobcacheManager);
					if (gridError != null) {
						// In this case, try to continue with the errors in cached jobs
						efError = gridError.getEfError();
						logDebugEFError(efError, grid, cluster);
						break;
					} 
					Map<String, String> parameters = new HashMap<>();
					parameters.put(PARAM_SPOOLERDIR, spoolerdir);
					List<Job> jobs = invokeJobsProcache(spoolerJobsSid, grid, cluster, parameters, joblistSB);
					getLog().info(String.format("Updating (%d) jobs for spooler (%s) from cluster (%s), job manager (%s)", 
							jobs.size(), spoolerdir, cluster, grid));
					for (Job job : jobs) {
						// Each job is stamped with the spooler URI before storing, so that
						// getJobsWithSpooler below finds it.
						job.setSpoolerUri(spoolerUri);
					}
					List<Job> statusChangedJobs = jobcacheManager.addOrUpdateJobs(jobs);
					notifyJobStatusUpdates(statusChangedJobs);
				} catch (GridParseErrorException exc) {
					// In this case, try to continue with the errors in cached jobs
					efError = procacheEfError = exc.getEFError();
					logDebugEFError(procacheEfError, grid, cluster);
				}
				
				break;
			}					
			
			List<Job> spoolerJobs = jobcacheManager.getJobsWithSpooler(grid, cluster, spoolerUri);
		
			// A grid error alone does not reject an empty list here. Only a procache parse failure
			// does.
			if (spoolerJobs.size() == 0 && procacheEfError != null) {
				logErrorEFError(procacheEfError, grid, cluster);
				throw procacheEfError.toException();
			}
			
			CompositeJobStatus status = CompositeJobStatusEvaluator.getCompositeStatus(spoolerJobs);
	
			// Any recorded error, from the grid or the procache, is raised when some job is not
			// yet in a final status.
			if (!status.isFinalStatus() && efError != null) {	
				logErrorEFError(efError, grid, cluster);
				throw efError.toException();	
			}	
			
			// Process the status update
			SpoolerDetails spooler = raldanor().getSpooler(spoolerUri);
			// If spooler is found but EF_SPOOLER_REQUIRE_STATUS property is missing, then set to be true
			if (spooler != null && EfUtils.isVoid(spooler.getMetadata("EF_SPOOLER_REQUIRE_STATUS"))) {
				spooler.setMetadata("EF_SPOOLER_REQUIRE_STATUS", "true");
			}
			if (spooler != null) {
				new SpoolerStatusUpdater(raldanor()).updateStatus(jobcacheManager, spooler);
			}
			
			return toGridML(spoolerJobs, joblistSB, grid, cluster);	
		} catch (MissingConfigurationException | UnauthorizedOperationException | JobcacheException exc) {
			String errmsg = String.format("Error getting info or updating cache for jobs in spooler (%s), cluster (%s), job manager (%s): %s", 
					spoolerdir, cluster, grid, exc.getMessage());	
			getLog().error(errmsg, exc);
			throw new EFErrorException("Error updating cache for spooler", errmsg);
		}
	}
}
