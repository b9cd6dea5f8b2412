/*
 * Administrative commands that remove data from the job cache and print the outcome to standard
 * output. run() deletes the given job ids for a grid and optional cluster. run(table, target) maps
 * its arguments through getTableId and getTargetId. It can empty the whole jobs table, delete only
 * the jobs without a spooler, or empty the grid errors table. Table or target values that reach a
 * default branch do nothing.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.database.DatabaseException;
import com.ef.database.DatabaseManager;
import com.ef.database.DatabaseModel;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.List;

public class JobcacheClean extends AbstractJobcacheAdminScriptlet {

	public JobcacheClean(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	public void run() throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

		final String jobids = getNotEmptyProperty("jobid");
		final String grid = getNotEmptyProperty("grid");
		final String cluster = getProperty("cluster", "");

		try (JobcacheManager jobcacheManager = createJobcacheManager()) {
			// The jobid property holds one id per line, and each line is processed on its own.
			for (String jobid : jobids.split("\n")) {
				// The job is looked up before it is deleted, so the removed entries can still be
				// printed, and a missing id gets a message instead of a delete.
				List<Job> jobs = jobcacheManager.getJob(jobid, grid, cluster);
				if (!jobs.isEmpty()) {
					jobcacheManager.deleteJob(jobid, grid, cluster);
					System.out.printf("Following job(s) deleted successfully:%n%n");

					for (Job job : jobs) {
						System.out.printf("%s%n", job);
					}
				} else {
					System.out.printf("No such job id(%s) jobManager(%s) clusterId(%s) )", jobid, grid, cluster);
				}
			}
		}
	}

	public void run(String table) throws MissingConfigurationException, UnauthorizedOperationException,
			DatabaseException {
		// Delegates with a null target; getTargetId decides what that means.
		run(table, null);
	}

	public void run(String table, String target) throws MissingConfigurationException, UnauthorizedOperationException,
			DatabaseException {

		TableId tableId = getTableId(table);
		switch (tableId) {
		case JOBS:
			TargetId targetId = getTargetId(target);
			switch (targetId) {
			case ALL: {
				// ALL empties the jobs table directly through DatabaseManager, while NOSPOOLER
				// goes through JobcacheManager.
				try (DatabaseManager dbManager = createDatabaseManager()) {
					dbManager.emptyTable(DatabaseModel.JOBS);
					System.out.print("All jobs have been successfully removed from the Job Cache");
				}
				break;
			}
			case NOSPOOLER: {
				try (JobcacheManager jobcacheManager = createJobcacheManager()) {
					jobcacheManager.deleteJobsWithoutSpooler();
					System.out.print("Jobs without spooler have been successfully removed from the Job Cache");
				}
				break;
			}
			default:
				break;
			}
			break;

		case GRIDERRORS:
			// The grid errors table is emptied whole, with no target argument.
			try (DatabaseManager dbManager = createDatabaseManager()) {
				dbManager.emptyTable(DatabaseModel.GRID_ERRORS);
				System.out.print("All errors have been successfully removed from the Job Cache");
			}
			break;
		default:
			break;
		}

	}
}
