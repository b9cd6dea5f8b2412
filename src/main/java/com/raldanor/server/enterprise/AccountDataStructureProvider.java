/*
 * Declares access to a cluster-wide map of failed login timestamps, keyed by string.
 */
package com.raldanor.server.enterprise;

import com.google.common.collect.EvictingQueue;
import com.hazelcast.core.IMap;

public interface AccountDataStructureProvider {

    public IMap<String, EvictingQueue<Long> > getFailedLogins();

}
