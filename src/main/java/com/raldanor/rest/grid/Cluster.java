/*
 * Lombok bean filled by GridData.listClusters from the attributes of one grid:cluster.
 */
package com.raldanor.rest.grid;

import lombok.Data;

/**
 * A cluster of a grid (grid:cluster): its id, the grid type and its name.
 */
@Data
public class Cluster {

    private String id;
    private String type;
    private String name;
}
