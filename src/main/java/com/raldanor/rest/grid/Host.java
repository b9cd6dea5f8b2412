/*
 * Lombok bean filled by GridData.listHosts; type and cluster come from the enclosing host list,
 * not from the host element.
 */
package com.raldanor.rest.grid;

import lombok.Data;

/**
 * A host of a cluster (grid:host): its name, grid type, cluster, status and running jobs.
 */
@Data
public class Host {

    private String name;
    private String type;
    private String cluster;
    private String status;
    private int runningJobs;
}
