/*
 * Updates the local storage database first, then one per-host database for the local server and
 * one for each remote server, each named from its host. The createOrUpdateRRDb calls run one after
 * another in the same thread, so an exception from one stops the rest of the pass and skips the
 * final log line.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.Utils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.EfRemoteRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

/**
 * Takes one sample of every statistics database, creating the database when missing, and draws
 * its graphs: the local storage and jobs, then the CPU, memory and JVM of each server. Run by the
 * system trigger every ADMIN_RRDB_STEP seconds.
 */
public class UpdateStatistics extends AbstractStatsScriptlet {

    public UpdateStatistics(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public void run() {
        new EfRRDb(raldanor(), Utils.getEfDbName()).createOrUpdateRRDb();

        final ServerInfo localServerInfo = raldanor().getPerformance().getLocalServer();
        // The local server also gets a per-host database, so its CPU, memory and JVM are sampled
        // in the same way as a remote server's.
        new EfRemoteRRDb(raldanor(), Utils.getEfDbName(localServerInfo.getHost()), localServerInfo)
                .createOrUpdateRRDb();
        for (ServerInfo remoteServerInfo : raldanor().getPerformance().getRemoteServers()) {
            new EfRemoteRRDb(raldanor(), Utils.getEfDbName(remoteServerInfo.getHost()), remoteServerInfo)
                    .createOrUpdateRRDb();
        }
        getLog().info("Statistics updated in " + Utils.getStatisticsSpoolerPath(raldanor()));
    }
}
