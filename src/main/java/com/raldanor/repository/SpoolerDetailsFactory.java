package com.raldanor.repository;

import com.raldanor.common.service.Spooler;

/**
 * A factory of {@link SpoolerDetails} instances.
 *        
 */
public final class SpoolerDetailsFactory {

    /**
     * Default constructor
     */
    private SpoolerDetailsFactory() {
        // empty
    }

    /**
     * Creates a new {@link SpoolerDetails} instance.
     * 
     * @param spooler the Spooler
     * 
     * @return a new {@link SpoolerDetails} instance, linked to the given
     *  spooler
     * 
     */
    public static SpoolerDetails newSpoolerDetails(final Spooler spooler) {
        // Each call builds a new wrapper. A null spooler or a null URI throws
        // IllegalArgumentException.
        return new SpoolerDetails(spooler);
    }
}
