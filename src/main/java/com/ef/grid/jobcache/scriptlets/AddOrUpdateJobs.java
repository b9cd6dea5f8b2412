/*
 * Refreshes cached jobs for a spooler. run marks the spooler as needing status, then, only when
 * the jobcache is enabled and the grid is not "hpc", fetches the listed job ids from the backend
 * through getJobsFromBackend. It stores them with the JobcacheManager, notifies users about jobs
 * whose status changed, and marks the spooler as having jobs. Finally it recomputes the spooler
 * status from the cache, all while the same manager is open.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.SpoolerStatusUpdater;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.List;

public class AddOrUpdateJobs extends AbstractJobcacheScriptlet {

    private static final String PARAM_JOBIDS = "jobids";

    public AddOrUpdateJobs(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final void run() throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {
        final String jobids = getNotEmptyProperty(PARAM_JOBIDS);
        final String spoolerUri = getProperty(PARAM_SPOOLER_URI, "");
        // Set before the cache check, so the flag is written even when the cache is disabled or
        // the grid is "hpc"; a void spoolerUri makes this a no-op.
        this.setSpoolerMetadata(spoolerUri, EF_SPOOLER_REQUIRE_STATUS, "true");
        final String grid = getNotEmptyProperty(PARAM_GRID);

        // Is Jobcache enabled?
        // Check if grid is not hpc
        if (isCacheEnabled() && !"hpc".equals(grid)) {
            final String cluster = getProperty(PARAM_CLUSTER, "");
            try (JobcacheManager jobcacheManager = this.createJobcacheManager()) {
                // Starts empty so that a backend error still reaches addOrUpdateJobs and the
                // spooler steps below with no jobs.
                List<Job> jobsToUpdate = new ArrayList<>();
                try {
                    // Fetch the jobs from the backend
                    jobsToUpdate = getJobsFromBackend(jobcacheManager, jobids, grid, cluster);
                } catch (EFErrorException e) {
                    // Backend errors are ignored: the list of jobs to update stays empty
                }
                // Without a spooler URI, jobs keep whatever spooler URI the backend parse gave
                // them.
                if (!EfUtils.isVoid(spoolerUri)) {
                    for (Job job : jobsToUpdate) {
                        job.setSpoolerUri(spoolerUri);
                    }
                }

                getLog().info("Adding/updating jobs (" + jobsToUpdate + ") in cache");
                // Only the jobs returned here as status-changed are passed on to notifications.
                List<Job> statusChangedJobs = jobcacheManager.addOrUpdateJobs(jobsToUpdate);

                notifyJobStatusUpdates(statusChangedJobs);

                // Written even when the backend fetch failed and no job was stored.
                this.setSpoolerMetadata(spoolerUri, GRID_JOBCACHE_SPOOLER_HAS_JOBS, "true");

                // Update spooler status based on the jobs present in it, when the spooler exists
                final SpoolerDetails spooler = EfUtils.isVoid(spoolerUri) ? null : raldanor().getSpooler(spoolerUri);
                if (spooler != null) {
                    new SpoolerStatusUpdater(raldanor()).updateStatus(jobcacheManager, spooler);
                }
            }
        }
    }

    /**
     * A missing spooler is logged, not thrown, so run carries on.
     */
    private void setSpoolerMetadata(String spoolerUri, String metadataName, String metadataValue) {
        if (!EfUtils.isVoid(spoolerUri)) {
            SpoolerDetails spooler = raldanor().getSpooler(spoolerUri);
            if (spooler != null) {
                spooler.setMetadata(metadataName, metadataValue);
            } else {
                getLog().error("The spooler (" + spoolerUri + ") does not exist!");
            }
        }
    }

}
