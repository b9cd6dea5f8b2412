/*
 * Captures a snapshot of a JVM's runtime, heap and operating-system statistics, or marks a host
 * whose statistics could not be obtained. newLocalServer builds an instance for the local member
 * and fills every statistic once through retrieveData from the platform MXBeans, ending with
 * status OK. newErrorServer sets only the host and status ERROR, leaving numbers at zero and VM
 * strings null. No setters exist, so an instance does not change after its factory returns, and
 * all its fields are of serializable types.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.sun.management.OperatingSystemMXBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

public class ServerInfo implements Serializable
{
    /**
     * OK means the statistics were read from the MXBeans; ERROR means only the host is meaningful.
     */
    public enum Status {
        OK, ERROR
    }

    public static ServerInfo newLocalServer()
    {
        // The host is whatever getLocalMember returns on the provider obtained through
        // Utils.locate. Every reading comes from the JVM running this code and is taken once, at
        // this call.
        final ServerInfo serverInfo = new ServerInfo(Utils.locate(DistributedDataStructureProvider.class).getLocalMember());

        // The com.sun.management OperatingSystemMXBean is requested because the standard
        // java.lang.management interface lacks the CPU-load, swap and physical-memory readings
        // that retrieveData copies.
        serverInfo.retrieveData(ManagementFactory.getRuntimeMXBean(),
                                ManagementFactory.getMemoryMXBean()
                                        .getHeapMemoryUsage(),
                                ManagementFactory.getMemoryMXBean(),
                                ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class));

        return serverInfo;
    }

    public static ServerInfo newErrorServer(final String host)
    {
        final ServerInfo serverInfo = new ServerInfo(host);
        // retrieveData is never called here, so every statistic keeps its default: zero for
        // numbers, null for VM strings.
        serverInfo.status = Status.ERROR;
        return serverInfo;
    }

    /**
     * Private so that instances come only from the two factory methods, each of which sets status.
     */
    private ServerInfo(final String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    public long getUptime()
    {
        return uptime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public String getVmName()
    {
        return vmName;
    }

    public String getVmVendor()
    {
        return vmVendor;
    }

    public String getVmVersion()
    {
        return vmVersion;
    }

    public String getSpecName()
    {
        return specName;
    }

    public String getSpecVendor()
    {
        return specVendor;
    }

    public String getSpecVersion()
    {
        return specVersion;
    }

    /**
     * Copied from MemoryUsage.getMax, which is -1 when the heap maximum is undefined.
     */
    public long getHeapMax()
    {
        return heapMax;
    }

    public long getHeapUsed()
    {
        return heapUsed;
    }

    public long getHeapCommitted()
    {
        return heapCommitted;
    }

    public long getHeapInitial()
    {
        return heapInitial;
    }

    public int getObjectPendingFinalizationCount()
    {
        return objectPendingFinalizationCount;
    }

    /**
     * Copied from getSystemLoadAverage, which returns a negative value when the platform cannot
     * report a load average.
     */
    public double getSystemLoadAverage()
    {
        return systemLoadAverage;
    }

    public long getFreePhysicalMemory()
    {
        return freePhysicalMemory;
    }

    public long getProcessCpuTime()
    {
        return processCpuTime;
    }

    public long getCommittedVirtualMemorySize()
    {
        return committedVirtualMemorySize;
    }

    public long getFreeSwapSpaceSize()
    {
        return freeSwapSpaceSize;
    }

    public long getTotalPhysicalMemorySize()
    {
        return totalPhysicalMemorySize;
    }

    public long getTotalSwapSpaceSize()
    {
        return totalSwapSpaceSize;
    }

    /**
     * The fraction from 0.0 to 1.0 of CPU used by this process, or negative when unavailable;
     * getSystemCpuLoad follows the same convention for the whole machine.
     */
    public double getProcessCpuLoad()
    {
        return processCpuLoad;
    }

    public double getSystemCpuLoad()
    {
        return systemCpuLoad;
    }

    public class ServerInfoException extends Exception
    {
        public ServerInfoException(final String message,
                                   final Throwable cause)
        {
            super(message,
                  cause);
        }
    }

    /**
     * The only field both factories set; it never changes after construction.
     */
    private final String host;

    private long uptime;
    private long startTime;

    // Runtime
    private String vmName;
    private String vmVendor;
    private String vmVersion;
    private String specName;
    private String specVendor;
    private String specVersion;

    // Memory
    private long heapMax;
    private long heapUsed;
    private long heapCommitted;
    private long heapInitial;
    private int objectPendingFinalizationCount;

    // OperatingSystem
    private double processCpuLoad;
    private double systemCpuLoad;
    private double systemLoadAverage;
    private long freePhysicalMemory;
    private long committedVirtualMemorySize;
    private long processCpuTime;
    private long freeSwapSpaceSize;
    private long totalPhysicalMemorySize;
    private long totalSwapSpaceSize;

    /**
     * Assigned last in retrieveData, so OK is recorded only after every other reading has
     * completed without an exception.
     */
    private Status status;

    public Status getStatus()
    {
        return status;
    }

    private void retrieveData(final RuntimeMXBean runtimeProxy,
                              final MemoryUsage heapMemoryUsage,
                              final MemoryMXBean memoryMXBean,
                              final OperatingSystemMXBean platformMXBean)
    {
        // Both values are in milliseconds, as RuntimeMXBean reports them.
        uptime = runtimeProxy.getUptime();
        startTime = runtimeProxy.getStartTime();

        vmName = runtimeProxy.getVmName();
        vmVendor = runtimeProxy.getVmVendor();
        vmVersion = runtimeProxy.getVmVersion();
        specName = runtimeProxy.getSpecName();
        specVendor = runtimeProxy.getSpecVendor();
        specVersion = runtimeProxy.getSpecVersion();

        heapMax = heapMemoryUsage.getMax();
        heapUsed = heapMemoryUsage.getUsed();
        heapCommitted = heapMemoryUsage.getCommitted();
        heapInitial = heapMemoryUsage.getInit();

        objectPendingFinalizationCount = memoryMXBean.getObjectPendingFinalizationCount();

        processCpuLoad = platformMXBean.getProcessCpuLoad();
        systemCpuLoad = platformMXBean.getSystemCpuLoad();
        systemLoadAverage = platformMXBean.getSystemLoadAverage();
        freePhysicalMemory = platformMXBean.getFreePhysicalMemorySize();
        processCpuTime = platformMXBean.getProcessCpuTime();
        committedVirtualMemorySize = platformMXBean.getCommittedVirtualMemorySize();
        freeSwapSpaceSize = platformMXBean.getFreeSwapSpaceSize();
        totalPhysicalMemorySize = platformMXBean.getTotalPhysicalMemorySize();
        totalSwapSpaceSize = platformMXBean.getTotalSwapSpaceSize();

        status = Status.OK;
    }
}
