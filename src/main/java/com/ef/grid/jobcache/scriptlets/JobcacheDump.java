package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.GridError;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Admin scriptlet that prints the contents of a Job Cache table to standard output.
 */
public class JobcacheDump extends AbstractJobcacheAdminScriptlet {

    public JobcacheDump(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Delegates with a null target, so the target is resolved by getTargetId alone.
     */
    public void run(String table) throws MissingConfigurationException,
            UnauthorizedOperationException, JobcacheException {
        run(table, null);
    }

    public void run(String table, String target) throws MissingConfigurationException,
            UnauthorizedOperationException, JobcacheException {

        TableId tableId = getTableId(table);
        // One manager serves every table choice and is closed on exit.
        try (JobcacheManager jobcacheManager = createJobcacheManager()) {
            switch (tableId) {
            case JOBS:
                List<Job> jobs = null;
                TargetId targetId = getTargetId(target);
                switch (targetId) {
                case ALL:
                    jobs = jobcacheManager.getJobs();
                    // The header ends in a blank line before the job list, while the empty message
                    // has no trailing newline.
                    System.out.printf(jobs.size() != 0
                            ? "All jobs in the Job Cache%n----------------------%n%n"
                            : "Job cache is empty");
                    break;
                case SPOOLER:
                    jobs = jobcacheManager.getJobsWithSpooler();
                    System.out.printf(jobs.size() != 0
                            ? "Jobs with spooler in the Job Cache%n-------------------------------%n%n"
                            : "No jobs with spooler in the Job Cache");
                    break;
                case NOSPOOLER:
                    jobs = jobcacheManager.getJobsWithoutSpooler();
                    System.out.printf(jobs.size() != 0
                            ? "Jobs without spooler in the Job Cache%n----------------------------------%n%n"
                            : "No jobs without spooler in the Job Cache");
                    break;
                default:
                    // An empty list lets the shared print loop below run with nothing to print.
                    jobs = new ArrayList<Job>();
                    break;
                }
                for (Job job : jobs) {
                    System.out.printf("%s%n", job);
                }
                break;
            // Grid errors take no target; the whole error table is always listed.
            case GRIDERRORS:
                List<GridError> gridErrors = jobcacheManager.getGridErrors();
                if (gridErrors.size() != 0) {
                    System.out.printf("All scheduler's related errors in the Job Cache%n-----------------------------%n%n");
                    for (GridError gridError : gridErrors) {
                        System.out.printf("%s%n", gridError);
                    }
                } else {
                    System.out.print("No scheduler's related errors in the Job Cache");
                }
                break;
            }
        }
    }
}
