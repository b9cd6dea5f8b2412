/*
 * Declares the cluster-wide license state: a session map, one atomic counter per license id, and a
 * lock.
 */
package com.raldanor.server.enterprise;

import com.raldanor.common.license.SessionDetails;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;

public interface LicenseDataStructureProvider extends
        DistributedDataStructureProvider {

    public IMap<String, SessionDetails> getSessionMap();

    public IAtomicLong getLicenseCounter(String licenseId);

    public ILock getLicenseLock();

}
