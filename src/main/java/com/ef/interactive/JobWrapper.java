/*
 * Immutable status and host of a grid session's batch job, built by JobMap from the job cache
 * reply or as an Unknown or Expired fallback with no host.
 */
package com.ef.interactive;

import com.ef.EfUtils.JobStatus;

/**
 * The state of the batch job of a grid session, as the job cache lists it.
 */
class JobWrapper {

    private final JobStatus status;
    private final String executionHost;

    JobWrapper(JobStatus status, String executionHost) {
        this.status = status;
        this.executionHost = executionHost;
    }

    JobStatus getStatus() {
        return status;
    }

    /**
     * @return the host the job runs on, null while it has none
     */
    String getExecutionHost() {
        return executionHost;
    }
}
