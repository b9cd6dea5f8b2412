/*
 * Lombok bean filled by GridData.listQueues; type and cluster come from the enclosing queue list,
 * not from the queue element.
 */
package com.raldanor.rest.grid;

import lombok.Data;

/**
 * A queue of a cluster (grid:queue): its name, grid type, cluster, status and running jobs.
 */
@Data
public class Queue {

    private String name;
    private String type;
    private String cluster;
    private String status;
    private int runningJobs;
}
