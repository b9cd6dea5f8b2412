/*
 * Reports runtime information for the local server and for the other servers of the cluster.
 * Remote data is gathered by sending a task to each currently available member except the local
 * one. The answers are then matched against the configured address list, so a configured server
 * that gave no answer is still listed, as an error entry.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Performance {

    private final DistributedDataStructureProvider dataStructureProvider;

    /**
     * Serializable because it is handed to the distributed provider to run on the remote members;
     * each call builds the ServerInfo of the member it runs on.
     */
    private static class ServerInfoTask implements Callable<ServerInfo>, Serializable {
        @Override
        public ServerInfo call()
                throws Exception {
            return ServerInfo.newLocalServer();
        }
    }

    public Performance(final DistributedDataStructureProvider dataStructureProvider) {
        this.dataStructureProvider = dataStructureProvider;
    }

    private Set<String> availableServers() {
        // Removes the local member from the set returned by getMembers, so the task is not sent to
        // this server.
        final Set<String> availableRemoteServers = dataStructureProvider.getMembers();
        availableRemoteServers.remove(dataStructureProvider.getLocalMember());
        return availableRemoteServers;
    }

    private Set<String> configuredServers() {
        // Copied into a new set because getRemoteServers removes entries from it as answers
        // arrive.
        final Set<String> remoteServers = new HashSet<String>(Utils.getServersAddresses());
        remoteServers.remove(Utils.getLocalServerAddress());
        return remoteServers;
    }

    public ServerInfo getLocalServer() {
        return ServerInfo.newLocalServer();
    }

    public List<ServerInfo> getRemoteServers() {
        final Set<String> configuredRemoteServers = configuredServers();
        final Set<String> availableRemoteServers = availableServers();
        final List<ServerInfo> remoteServerInfo = new ArrayList<ServerInfo>();
        // Parsed outside the try, so a non-numeric property value throws NumberFormatException to
        // the caller; the default is 10 seconds.
        final int timeoutSeconds = Integer.parseInt(
                Utils.getProperty("ef.distributed.execute.timeout", "10"));
        try {
            final Collection<ServerInfo> data = dataStructureProvider.execute(
                    new ServerInfoTask(),
                    availableRemoteServers,
                    timeoutSeconds,
                    TimeUnit.SECONDS)
                    .values();
            for (final ServerInfo serverManagementInfo : data) {
                remoteServerInfo.add(serverManagementInfo);
                // Matching is by host string. For example, if the configured remote set is {b, c}
                // and only b answers, c remains and is later reported as down.
                configuredRemoteServers.remove(serverManagementInfo.getHost());
            }
        } catch (final TimeoutException | InterruptedException | ExecutionException e) {
            getLog().warn("Unable to retrieve remote server performance data", e);
        }
        for (final String downServer : configuredRemoteServers) {
            remoteServerInfo.add(ServerInfo.newErrorServer(downServer));
        }
        return remoteServerInfo;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
