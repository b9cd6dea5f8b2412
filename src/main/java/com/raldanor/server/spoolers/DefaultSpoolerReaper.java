/*
 * Background daemon thread that periodically asks the spooler repository to delete spoolers. Each
 * loop reads a shared IAtomicLong timestamp and runs a cycle only if a full interval has passed
 * since it and this thread wins the compare-and-set, so among reapers sharing the counter only one
 * runs per interval. A cycle walks all spoolers and calls delete on each. Once one deletion for an
 * agent fails with ServiceExecuteException, that agent's remaining spoolers are skipped. After
 * every pass the repository's proxy map is cleared, and cancel ends the loop by interrupting the
 * thread.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerReaper;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.hazelcast.core.IAtomicLong;

import java.util.HashSet;
import java.util.Set;

class DefaultSpoolerReaper extends Thread implements SpoolerReaper {

    // default sleep time, in minutes
    private static final int REAPER_SLEEP_TIME = 60;

    // 1 minute
    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * Loop flag, cleared by cancel and by an interrupt during sleep. The loop exits at its next
     * check once the flag is false.
     */
    private boolean keepRunning;

    /**
     * Shared timestamp of the last started cycle, in epoch milliseconds, compared against the
     * current time to decide whether a cycle is due.
     */
    private final IAtomicLong reaperTimestamp;

    /**
     * Runs as a daemon thread, so a pending sleep does not keep the JVM from exiting.
     */
    DefaultSpoolerReaper(IAtomicLong reaperTimestamp) {
        super("RaldaNorSpoolerReaper");
        setDaemon(true);
        keepRunning = true;
        this.reaperTimestamp = reaperTimestamp;
    }

    /**
     * Reads the interval in minutes from the property ef.reaper.sleep.time (default 60) and
     * converts it to milliseconds. For example, 60 gives 3,600,000 and "5" gives 300,000. It is
     * evaluated on every call rather than once.
     */
    protected int sleepTime() {
        String sleep = Utils.getProperty("ef.reaper.sleep.time",
                Integer.toString(REAPER_SLEEP_TIME));

        return Integer.parseInt(sleep) * ONE_MINUTE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // Each pass checks whether a cycle is due, optionally reaps, then sleeps. An interrupt
        // during the sleep ends the loop, while any other Throwable is logged and the loop
        // continues.
        while (keepRunning) {
            try {
                if (shouldRun()) {
                    reaperCycle();
                }
                Thread.sleep(sleepTime());
            } catch (InterruptedException ie) {
                getLog().info("Stopping spooler reaper");
                keepRunning = false;
            } catch (Throwable e) {
                getLog().error("Got Exception", e);
            } finally {
                // Clears the repository's spooler proxy map after every pass, including passes
                // where no cycle ran or where one failed.
                clearSpoolerRepositoryProxyMap();
            }
        }
    }

    /**
     * A cycle is due when at least one interval has passed since the stored timestamp.
     * compareAndSet then moves the timestamp to now, and it fails if another holder of the counter
     * moved it first, so only one of them runs. For example, with stored 0, now 3,600,000 and an
     * interval of 3,600,000, the cycle is due and the winner stores 3,600,000.
     */
    private boolean shouldRun() {
        long timestamp = reaperTimestamp.get();
        long now = System.currentTimeMillis();
        if (now - timestamp >= sleepTime()
                && reaperTimestamp.compareAndSet(timestamp, now)) {
            return true;
        } else {
            return false;
        }
    }

    private void reaperCycle() {
        getLog().debug("BEGIN cycle");

        // Agents whose delete service failed during this cycle. The set is rebuilt each cycle, so
        // those agents are tried again next time.
        Set<AgentInfo> badAgents = new HashSet<AgentInfo>();
        SpoolerRepository spoolerRepository = getRepository();
        Set<Spooler> spoolers = spoolerRepository.getAllSpoolers();
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    String.format("looking at (%d) spoolers to reap",
                            spoolers.size()));
        }

        for (Spooler spooler : spoolers) {
            try {
                // Checked per spooler so that cancel can stop a long cycle. The interrupt flag
                // stays set, so the following sleep throws at once and ends the loop.
                if (isInterrupted()) {
                    getLog().debug("Has been interrupted");
                    break;
                }

                getLog()
                        .debug(
                                new StringBuilder(
                                        "trying to remove spooler (").append(
                                        spooler).append(")").toString());

                // avoid hammering unreachable agents
                if (badAgents.contains(spooler.getAgent()))
                    continue;

                try {
                    // delete returns false when the repository did not remove the spooler; both
                    // outcomes are only logged.
                    if (spoolerRepository.delete(spooler, true)) {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug(
                                    String.format("(%s) has been destroyed.",
                                            spooler));
                        }
                    } else {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug(
                                    String.format("(%s) ignored.", spooler));
                        }
                    }
                } catch (ServiceExecuteException see) {
                    // Recording the agent makes the loop skip the rest of that agent's spoolers
                    // for the remainder of this cycle.
                    badAgents.add(spooler.getAgent());
                    // can't do much here
                    if (getLog().isWarnEnabled()) {
                        getLog()
                                .warn(
                                        String.format(
                                                "(%s) cannot be destroyed. Unable to execute remove spooler service.",
                                                spooler), see);
                    }
                }
            } catch (Exception e) {
                // Any other failure affects only this spooler, and the loop moves on to the next
                // one.
                getLog().error(String.format("deleting (%s)", spooler), e);
            }
        }

        getLog().debug("END cycle");
    }

    private void clearSpoolerRepositoryProxyMap() {
        SpoolerRepository spoolerRepository = getRepository();

        // Only a DefaultSpoolerRepository has its proxy map cleared; other repository types are
        // left as they are.
        if (spoolerRepository instanceof DefaultSpoolerRepository) {
            DefaultSpoolerRepository repo = (DefaultSpoolerRepository) spoolerRepository;
            repo.clearSpoolerProxyMap();
        }

    }

    /**
     * @return the repository
     */
    SpoolerRepository getRepository() {
        // Located on each call rather than stored in a field.
        return Utils.locate(SpoolerRepository.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldanor.common.service.SpoolerReaper#cancel()
     */
    @Override
    public void cancel() {
        // The interrupt wakes a sleeping thread or stops a running cycle at its next spooler. The
        // flag ends the loop at its next check regardless of how the interrupt was handled.
        getLog().info("SpoolerReaper has been requested to stop");

        // interrupt the current reaper thread (if it is in sleep mode for example)
        interrupt();

        // if the thread wakes, terminate the loop
        keepRunning = false;
    }

    /**
     * A logger is looked up on every call.
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }
}
