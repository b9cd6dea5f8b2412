/*
 * Propagates user-group events raised on this server to the other cluster members, and ignores
 * events that arrived that way. handleEvent sends each local event to the other members inside a
 * serializable DistributedEventForwarder. On each receiving member the forwarder pushes the event,
 * marked as a DistributedUserGroupEvent, onto that namespace's event bus. A marked event that
 * reaches this listener is only logged, so it is never forwarded again.
 */
package com.quaronia.usergroupmanager;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DistributedEventListener implements UserGroupEventListener {

    /**
     * Runs on the remote member. The wrapping happens in the constructor, so the serialized
     * payload already carries the DistributedUserGroupEvent marker that stops re-forwarding.
     */
    static class DistributedEventForwarder implements Callable<Void>, Serializable {

        private static final long serialVersionUID = 1L;

        final DistributedUserGroupEvent event;

        public DistributedEventForwarder(UserGroupEvent event) {
            this.event = new DistributedUserGroupEvent(event);
        }

        @Override
        public Void call() throws Exception {
            UserGroupManagerFactory.getEventBus(event.getNamespace()).pushEvent(event);
            return null;
        }

    }

    private final DistributedDataStructureProvider dprovider;

    public DistributedEventListener(DistributedDataStructureProvider dprovider) {
        this.dprovider = dprovider;
    }

    private Set<String> otherServers() {
        Set<String> availableRemoteServers = dprovider.getMembers();
        // Leaving out the local member keeps the event from being pushed a second time on the
        // server that raised it.
        availableRemoteServers.remove(dprovider.getLocalMember());
        return availableRemoteServers;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    public void handleEvent(UserGroupEvent event) {
        if (!(event instanceof DistributedUserGroupEvent)) {
            try {
                Set<String> otherServers = otherServers();
                // With no other member nothing is sent. A timeout after ten seconds, an
                // interruption or a remote failure is logged, not rethrown.
                if (otherServers.size() > 0) {
                    getLog().debug("Forwarding event (" + event + ") to remote servers (" + otherServers + ")");
                    dprovider.execute(new DistributedEventForwarder(event), otherServers, 10L, TimeUnit.SECONDS);
                }
            } catch (TimeoutException | InterruptedException | ExecutionException exc) {
                getLog().error("Error propagating event (" + event + ")", exc);
            }
        } else {
            getLog().debug("Received distributed event (" + event + ")");
        }
    }

}
