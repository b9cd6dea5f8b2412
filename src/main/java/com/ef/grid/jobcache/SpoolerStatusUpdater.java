package com.ef.grid.jobcache;

import com.ef.EfUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SpoolerStatusUpdater is a helper class that contains the spooler status updates.
 */
public class SpoolerStatusUpdater {

	/**
	 * It is the raldanor() instance
	 */
	private final ScriptletEnvironment raldanor;

	public SpoolerStatusUpdater(ScriptletEnvironment raldanor)
	{
		this.raldanor = raldanor;
	}

	/**
	 * Returns the internal RaldaNor instance
	 * 
	 * @return the RaldaNor instance
	 */
	private ScriptletEnvironment raldanor()
	{
		return this.raldanor;
	}

	/**
	 * Update status for the given spoolers, given the new status of the jobs linked to them.  
	 * If a spooler does not require status, it is skipped.
	 * @param jobcacheManager the jobcache manager to query the jobcache
	 * @param spoolers the spoolers to query to the jobcache for the spoolers
	 * @throws JobcacheException if the jobcache fails for any query operation
	 * @throws UnauthorizedOperationException if the target spooler cannot be updated
	 */
	public void updateStatus(JobcacheManager jobcacheManager, Collection<SpoolerDetails> spoolers) throws JobcacheException, UnauthorizedOperationException 
	{
		if (jobcacheManager == null || spoolers == null) {
			throw new IllegalArgumentException(String.format("At least one invalid argument: jobcacheManager(%s), spooler (%s)", jobcacheManager, spoolers));
		}
		
		// Fetched once for the whole batch. Spoolers whose owner and guests are all logged out are
		// skipped.
		Set<String> loggedUsers = raldanor().getSessions().loggedUsers();
		
		// Maps user plus status service URI to the list of spoolers to update with that service
		Map<String, List<SpoolerDetails>> customServiceSpoolers = new HashMap<String, List<SpoolerDetails>>(); 

		for (SpoolerDetails spooler : spoolers) 
		{
			// early exit if we don't need status processing
			if (!isSpoolerRequiringStatus(spooler))
			{
				getLog().debug("Spooler (" + spooler.getUri() + ") does not require status update");
				continue;
			}

			if ( !isUserLoggedIn(loggedUsers, spooler))		
				continue;

			// Retrieve the spooler status (used to check updates)
			String previousStatus = spooler.getMetadata(Constants.EF_SPOOLER_STATUS);
			String spoolerStatusServiceUri = spooler.getMetadata(Constants.EF_SPOOLER_STATUS_SERVICE_URI);

			// With no custom service, status is computed from the jobcache only if
			// GRID_USE_JOBCACHE is true. Otherwise the spooler is left untouched.
			if (EfUtils.isVoid(spoolerStatusServiceUri)) 
			{
				// callback not defined. We should update the spooler status here if jobcache enabled.
				if (isJobcacheEnabled())
				{
					// Update status
					updateStatusDefault(spooler, jobcacheManager);

					if (getLog().isDebugEnabled())
						getLog().debug(
								String.format("Updating spooler (%s) owner (%s), metadata %s to (%s). Previous value (%s)", 
										spooler.getUri(), 
										spooler.getUser(),
										Constants.EF_SPOOLER_STATUS, 
										spooler.getMetadata(Constants.EF_SPOOLER_STATUS),
										previousStatus));
				}
			}
			else
			{
				// Grouping by owner plus service URI means one service call per pair, covering all
				// of its spoolers.
				String userServiceKey = spooler.getUser()+spoolerStatusServiceUri; 
				addElementTo(customServiceSpoolers, userServiceKey, spooler);
			}

		}

		// Custom services run after the loop, so all default updates have already been applied.
		updateCustomServiceSpoolers(customServiceSpoolers);
	}

	private void updateCustomServiceSpoolers(Map<String, List<SpoolerDetails>> customServiceSpoolers) throws UnauthorizedOperationException 
	{
		for (List<SpoolerDetails> listSpooler : customServiceSpoolers.values()) 
		{
			// Never empty, because addElementTo creates each list with one element. The first
			// spooler's SDF is used for the whole group.
			SpoolerDetails firstSpooler = listSpooler.get(0);
			String spoolerStatusServiceUri = firstSpooler.getMetadata(Constants.EF_SPOOLER_STATUS_SERVICE_URI);
			String spoolerStatusSdf = firstSpooler.getMetadata(Constants.EF_SPOOLER_STATUS_SERVICE_SDF);
			String username = firstSpooler.getUser();
			StringBuilder sb = new StringBuilder();
			
			for (SpoolerDetails spooler : listSpooler) {
				// Every URI ends with a newline, e.g. "a\nb\n" for two spoolers.
				sb.append(spooler.getUri()).append('\n');
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("spoolerUris", sb.toString());
			// Runs as the spooler owner, not as the current user.
			raldanor().executeAsUser(username, spoolerStatusSdf, spoolerStatusServiceUri, params);
			
			if (getLog().isDebugEnabled())
				getLog().debug(
						String.format("Updating spoolers for user (%s) using custom service (%s). List of spoolers: %s", 
								username, 
								spoolerStatusServiceUri,
								sb));
			
			
		}
	}

	private static <T> void addElementTo(Map<String, List<T>> listMap, String key, T value)
	{
		if (listMap.containsKey(key))
		{
			listMap.get(key).add(value);
		}
		else
		{
			List<T> listString = new ArrayList<T>();
			listString.add(value);
			listMap.put(key, listString);
		}

	}

	/**
	 * Update status for a given spooler, given the new status of the jobs linked to it.
	 * @param jobcacheManager the jobcache manager to query the jobcache.
	 * @param spooler the spooler to query to the jobcache
	 * @throws JobcacheException if the jobcache fails for any query operation.
	 * @throws UnauthorizedOperationException if the target spooler cannot be updated.
	 */
	public void updateStatus(JobcacheManager jobcacheManager, SpoolerDetails spooler) throws JobcacheException, UnauthorizedOperationException 
	{
		// Unlike the collection variant, this does not check whether the owner or a guest is
		// logged in.
		if (jobcacheManager == null || spooler == null) {
			throw new IllegalArgumentException(String.format("At least one invalid argument: jobcacheManager(%s), spooler (%s)", jobcacheManager, spooler));
		}

		// early exit if we don't need status processing
		if (!isSpoolerRequiringStatus(spooler))
		{
			getLog().debug("Spooler (" + spooler.getUri() + ") does not require status update");
			return;
		}

		// Retrieve the spooler status (used to check updates)
		String previousStatus = spooler.getMetadata(Constants.EF_SPOOLER_STATUS);

		String statusServiceUri = spooler.getMetadata(Constants.EF_SPOOLER_STATUS_SERVICE_URI);

		boolean doLogSpoolerUpdate = false;
		
		if (EfUtils.isVoid(statusServiceUri)) 
		{
			// callback not defined. We should update the spooler status here if jobcache enabled.
			if (isJobcacheEnabled())
			{
				// Update status
				updateStatusDefault(spooler, jobcacheManager);
				doLogSpoolerUpdate = true;
			}

		}
		else
		{
			// Update status using a custom service updater
			String statusServiceSdf = spooler.getMetadata( Constants.EF_SPOOLER_STATUS_SERVICE_SDF);
			HashMap<String, Object> params = new HashMap<String, Object>();
			
			// Same newline-terminated format as the batch variant, so one service handles both.
			params.put("spoolerUris", spooler.getUri() + "\n");
			this.raldanor().executeAsUser(spooler.getUser(), statusServiceSdf, statusServiceUri, params);
			doLogSpoolerUpdate = true;
		}
		
		// Also logged when the default update wrote nothing. Previous and current values are then
		// equal.
		if (getLog().isInfoEnabled() && doLogSpoolerUpdate)
			getLog().info(
					String.format("Updating spooler (%s), metadata %s to (%s). Previous value (%s)", 
							spooler.getUri(), 
							Constants.EF_SPOOLER_STATUS, 
							spooler.getMetadata(Constants.EF_SPOOLER_STATUS),
							previousStatus));

	}

	private void updateStatusDefault(SpoolerDetails spooler, JobcacheManager jobcacheManager)
			throws JobcacheException 
	{
		List<Job> jobs = jobcacheManager.getJobsWithSpooler(spooler.getUri());
		// With no jobs, the existing status is kept as it is.
		if (jobs.isEmpty())
			return;

		String prevSpoolerStatus = spooler.getMetadata(Constants.EF_SPOOLER_STATUS);
		// One status summarizing all jobs. Its enum name is stored as the metadata value.
		String spoolerStatus = CompositeJobStatusEvaluator.getCompositeStatus(jobs).name();

		// Skips writing an unchanged value. A missing previous value (null) never matches, so it
		// gets written.
		if (spoolerStatus.equals(prevSpoolerStatus))
			return;

		spooler.setMetadata(Constants.EF_SPOOLER_STATUS, spoolerStatus);
	}

	private boolean isUserLoggedIn(Set<String> loggedUsers, SpoolerDetails spoolerDetails)
	{
		boolean isUserLoggedIn;
		String owner = spoolerDetails.getUser();
		if (loggedUsers.contains(owner))
		{
			isUserLoggedIn = true;
			getLog().debug("Owner "+owner+" is logged in");
		}
		else
		{
			// A logged-in guest is enough to count the spooler as watched.
			isUserLoggedIn = !Collections.disjoint(spoolerDetails.getGuestUsers(), loggedUsers);
			getLog().debug("Guest is logged in");
		}
			
		return isUserLoggedIn;
	}

	/**
	 * Check if we should update this spooler status
	 */
	private boolean isSpoolerRequiringStatus(SpoolerDetails spooler)
	{
		// Missing metadata parses to false, so spoolers must opt in explicitly.
		return Boolean.parseBoolean(spooler.getMetadata(Constants.EF_SPOOLER_REQUIRE_STATUS));
	}

	private boolean isJobcacheEnabled() {
		return Boolean.parseBoolean(raldanor().getEnvironment().getProperty(Constants.GRID_USE_JOBCACHE));
	}
	
	protected Log getLog()
	{
		return raldanor().getLog(this.getClass().getName());
	}

}
