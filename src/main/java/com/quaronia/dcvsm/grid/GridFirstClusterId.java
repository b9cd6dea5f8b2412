/*
 * Returns the first entry of the comma-separated DCVSM_CLUSTER_IDS property as a plain string,
 * through the base class's runString, which calls executeString and wraps any exception; the
 * cluster argument goes unused.
 */
package com.quaronia.dcvsm.grid;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

/**
 * Scriptlet returning the first cluster configured for DCVSM
 *
 */
public class GridFirstClusterId extends AbstractSMGridScriptlet {
    /**
     * Constructor.
     *
     * @param raldanor
     *            ScriptletEnvironment to gather internal raldanor objects
     *
     */
    public GridFirstClusterId(ScriptletEnvironment raldanor) {
        super(raldanor, "first cluster", "grid.dcvsm.clusters.first");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String executeString(String cluster) {
        this.getLog().debug("Running GridFirstCluster ");
        String confClusterIds = this.getProperty("DCVSM_CLUSTER_IDS");
        // split drops trailing empty strings, so "a,b" yields "a", while a value made only of
        // commas such as "," yields an empty array.
        String[] clusters = confClusterIds.split(",");
        if (clusters.length > 0) {
            this.getLog().debug("Returning cluster " + clusters[0]);
            return clusters[0];
        }
        else {
            // Reached only when the split array is empty.
            return "";
        }

    }
}
