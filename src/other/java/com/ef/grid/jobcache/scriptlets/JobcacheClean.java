package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.DatabaseManager;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.List;

/**
 * Admin scriptlet that removes entries from the Job Cache, either single jobs by id or whole
 * tables.
 */
public class JobcacheClean extends AbstractJobcacheAdminScriptlet {

    public JobcacheClean(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public void run() throws MissingConfigurationException,
            UnauthorizedOperationException, JobcacheException {

        // Several ids may be given, one per line; each is looked up and deleted on its own.
        String jobids = getNotEmptyProperty("jobid");
        String grid = getNotEmptyProperty("grid");

        // clusterId is optional
        String cluster = getProperty("cluster", "");

        // The manager is closed when the block exits, even if a lookup or delete throws partway
        // through the list.
        try (JobcacheManager jobcacheManager = createJobcacheManager()) {
            for (String jobid : jobids.split("\n")) {
                // Read the matching jobs before deleting them, so the removed entries can still be
                // printed afterwards.
                List<Job> jobs = jobcacheManager.getJob(jobid, grid, cluster);
                if (jobs.size() != 0) {
                    jobcacheManager.deleteJob(jobid, grid, cluster);
                    System.out.printf("Following job(s) deleted successfully:%n%n");
                    for (Job job : jobs) {
                        System.out.printf("%s%n", job);
                    }
                }
                else {
                    // An unknown id only prints a message and the loop goes on with the next id.
                    System.out.printf("No such job id(%s) jobManager(%s) clusterId(%s) )", jobid, grid, cluster);
                }
            }
        }
    }

    public void run(String table) throws MissingConfigurationException,
            UnauthorizedOperationException, JobcacheException {
        run(table, null);
    }

    /**
     * Table "jobs" needs a target: all jobs, or only those without a spooler. Any other target
     * leaves the table untouched.
     */
    public void run(String table, String target) throws MissingConfigurationException,
            UnauthorizedOperationException, JobcacheException {

        TableId tableId = getTableId(table);
        switch (tableId) {
        case JOBS:
            TargetId targetId = getTargetId(target);
            switch (targetId) {
            case ALL:
                // Emptying the whole table goes straight to the database layer rather than through
                // the job manager.
                try (DatabaseManager dbManager = createDatabaseManager()) {
                    dbManager.emptyTable(DatabaseManager.DatabaseTable.JOBS_TABLE);
                    System.out.print("All jobs successfully removed from the Job Cache");
                }
                break;
            case NOSPOOLER:
                try (JobcacheManager jobcacheManager = createJobcacheManager()) {
                    jobcacheManager.deleteJobsWithoutSpooler();
                    System.out.print("Jobs without spooler successfully removed from the Job Cache");
                }
                break;
            }
            break;
        case GRIDERRORS:
            try (DatabaseManager dbManager = createDatabaseManager()) {
                dbManager.emptyTable(DatabaseManager.DatabaseTable.GRID_ERRORS_TABLE);
                System.out.print("All errors successfully removed from the Job Cache");
            }
            break;
        }
    }
}
