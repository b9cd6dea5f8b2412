package com.raldanor.timing;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

/**
 * Timing utilities
 */
public final class TimingUtils
{
    /**
     * The same key is used in the thread context and as a Service attribute.
     */
    static final String STATS = "TimingUtils.STATS";

    /**
     * Static and shared by all threads; when true, profiling is on regardless of log
     * configuration.
     */
    private static boolean isTesting = false;



    private TimingUtils()
    {
    }



    /**
     * Turns on/off the testing information
     *
     * @param on
     *            when <code>true</code>, the testing is turn on, when
     *            <code>false</code> then the profiling has to be accesses
     *            through the Log configuration(f.e. log4j.properties)
     */
    static void setTesting(boolean on)
    {
        isTesting = on;
    }



    /**
     * Retrieve the {@link TimingStatistics} object that is contained in the thread.
     *
     * @return either a non-null TimingStatistics object if the profiling has to be
     *         done, or a null one otherwise.
     */
    public static TimingStatistics getTimingStatistics()
    {
        // Returns null when no statistics are set for this thread.
        return (TimingStatistics) ContextUtils.getContext().get(
                TimingUtils.STATS);
    }



    static void setTimingStatistics(TimingStatistics statistics)
    {
        ContextUtils.getContext().put(TimingUtils.STATS, statistics);
    }



    static void removeStatistics()
    {
        ContextUtils.getContext().remove(TimingUtils.STATS);
    }



    private static Log getLog()
    {
        return LogFactory.getLog("profiling");
    }



    /**
     * Checks only if the "profiling" log has debug enabled or if the
     * testing has been explicitly turned on
     *
     * @return true if some kind of profiling has to be done
     */
    static boolean isProfiling()
    {
        // Checked on every call, so changing the "profiling" log level switches profiling at
        // runtime.
        return isTesting ? true : getLog().isDebugEnabled();
    }



    static void writeProfilingLog(String line)
    {
        // Written at debug on the same logger whose debug level enables profiling.
        getLog().debug(line);
    }
}
