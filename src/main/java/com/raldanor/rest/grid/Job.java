/*
 * Lombok bean filled by GridData.listJobs. status is the ef attribute of grid:status and
 * schedulerStatus is its text; cluster comes from the enclosing list, and type from the job
 * itself.
 */
package com.raldanor.rest.grid;

import lombok.Data;

/**
 * A job of a cluster (grid:job): its id, grid type, cluster, status (the portal's and the
 * scheduler's), owner, queue, execution host and directory.
 */
@Data
public class Job {

    private String id;
    private String type;
    private String cluster;
    private String status;
    private String schedulerStatus;
    private String owner;
    private String queue;
    private String executionHost;
    private String executionDirectory;
}
