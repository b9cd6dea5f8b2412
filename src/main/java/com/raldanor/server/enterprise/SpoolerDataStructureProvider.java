/*
 * Declares the cluster-wide spooler state: spooler and guest maps plus atomic longs for reaper
 * timing and initialization counting.
 */
package com.raldanor.server.enterprise;

import com.raldanor.common.service.Spooler;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.IMap;

import java.util.List;

public interface SpoolerDataStructureProvider extends DistributedDataStructureProvider {

    public IMap<String, List<String>> getSpoolerGuestsMap();
    
    public IMap<String, Spooler> getSpoolerMap();
    
    public IAtomicLong getReaperTimestamp();
    
    public IAtomicLong getSpoolersInitFlag();

}
