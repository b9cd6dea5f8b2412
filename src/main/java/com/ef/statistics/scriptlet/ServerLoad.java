/*
 * Builds server-load statistics as an XML element through StatsToXml or as a pretty-printed JSON
 * string. run() adds a host-less local database, then one EfRemoteRRDb per server from the
 * performance resource, with the local server listed first. toJson() uses only servers whose
 * status is OK and asks each for a JSON node over the configured time interval. Both paths read
 * the server list from the scriptlet environment each time they are called.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.StatisticsException;
import com.ef.statistics.Utils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.EfRemoteRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;

public class ServerLoad extends AbstractStatsScriptlet {

    public ServerLoad(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public final Element run() {
        final StatsToXml statsToXml = new StatsToXml();
        // The local database, named by Utils.getEfDbName() with no host, is added before any
        // per-server entry.
        statsToXml.addServerLoad(new EfRRDb(raldanor(), Utils.getEfDbName()));

        for (EfRemoteRRDb remoteStats : efRemoteRRDbList()) {
            statsToXml.addServerLoad(remoteStats);
        }
        return statsToXml.toElement();
    }

    protected List<EfRemoteRRDb> efRemoteRRDbList() {
        final List<EfRemoteRRDb> remoteStats = new ArrayList<>();

        // Adds all info in the performance resource as EfRemoteRRDb
        ServerInfo localServerInfo = raldanor().getPerformance().getLocalServer();
        // The local server also gets its own entry under a host-specific name, alongside the
        // host-less EfRRDb that run() added first.
        remoteStats.add(new EfRemoteRRDb(raldanor(), Utils.getEfDbName(localServerInfo.getHost()), localServerInfo));

        for (ServerInfo remoteServerInfo : raldanor().getPerformance().getRemoteServers()) {
            remoteStats.add(new EfRemoteRRDb(raldanor(), Utils.getEfDbName(remoteServerInfo.getHost()), remoteServerInfo));
        }
        return remoteStats;
    }

    // Only servers with status OK are used to generate the json
    private List<EfRemoteRRDb> listOfServersWithoutProblems() {
        return Stream
                .concat(Stream.of(raldanor().getPerformance().getLocalServer()),
                        raldanor().getPerformance().getRemoteServers().stream())
                .filter(serverInfo -> serverInfo.getStatus() == ServerInfo.Status.OK)
                .map(serverInfo -> new EfRemoteRRDb(raldanor(), Utils.getEfDbName(serverInfo.getHost()), serverInfo))
                .collect(Collectors.toList());
    }

    public String toJson() throws IOException, StatisticsException {
        final ObjectMapper mapper = new ObjectMapper();
        final ArrayNode serversArray = mapper.createArrayNode();
        for (EfRemoteRRDb server : listOfServersWithoutProblems()) {
            serversArray.add(server.toJsonNode(getTimeInterval()));
        }
        ObjectNode servers = (ObjectNode) mapper.createObjectNode().set("servers", serversArray);
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(servers);
    }

    private long getTimeInterval() {
        try {
            // Reads the "interval" property and defaults to 6 when it is absent; for example "12"
            // gives 12, while a non-numeric value such as "abc" also falls back to 6 through the
            // catch below.
            return Long.parseLong(raldanor().getEnvironment().getProperty("interval", String.valueOf(6)));
        } catch (NumberFormatException nfe) {
            return 6L;
        }
    }

}
