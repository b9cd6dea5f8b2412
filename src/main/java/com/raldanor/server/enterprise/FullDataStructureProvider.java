/*
 * Combines the spooler, license and account providers into one contract, adding an init step and a
 * shutdown of the backing instance.
 */
package com.raldanor.server.enterprise;

import java.io.FileNotFoundException;

public interface FullDataStructureProvider extends SpoolerDataStructureProvider
, LicenseDataStructureProvider, AccountDataStructureProvider {

    /**
     * Initializes the provider.
     */
    public void init() throws FileNotFoundException;
    
    /**
     * Shutdowns the Hazelcast instance.
     */
    public void shutdown();

}
