package com.raldanor.server.enterprise;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

/**
 * This interface is definition of method to retrieve distributed locks and shared datastructures.
 */
public interface DistributedDataStructureProvider {

    /**
     * It is the distributed lock
     *
     * @param lockName The name of the lock
     * @return the distributed lock
     */
    public Lock getLock(String lockName);
    
    /**
     * Host string of this cluster member.
     */
    public String getLocalMember();

    public Set<String> getMembers();

    /**
     * Runs the task on every cluster member and returns each result keyed by member host.
     */
    public <T> Map<String, T> execute ( Callable<T> task, long timeout, TimeUnit unit )  throws TimeoutException, InterruptedException,
    ExecutionException;
    
    /**
     * Same as above, limited to members whose host is in the given set; hosts not in the cluster
     * are skipped.
     */
    public <T> Map<String, T> execute ( Callable<T> task, Set<String> members, long timeout, TimeUnit unit ) throws TimeoutException, InterruptedException,
    ExecutionException;

}
