/*
 * Reports the JVM heap usage of one server from its ServerInfo. updateData stores heap used in a
 * data source, keeps committed heap as total and the difference as free, and then passes the usage
 * percentage to checkAndNotify. One area graph per configured interval plots the used bytes, with
 * a graph name prefixed by the host. toElem draws a stacked used/free bar chart, or a warning
 * element when the server status is not OK.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Memory Statistics<br>
 * 
 */
public class Memory extends AbstractResource {

    /**
     * Prefix of the key handed to checkAndNotify. The host name is appended, so each server gets
     * its own key.
     */
    private static final String DEDUP_JVM = "admin.stats.jvm.";
    private static final String JVM_THRESHOLD_KEY = "ADMIN_NOTIFICATIONS_JVM_THRESHOLD";

    /**
     * Plain fields, not data sources. They hold the last computed free and committed heap in bytes
     * and stay null until an update sets them.
     */
    private Long free;
    private Long total;
    private final ServerInfo serverInfo;

    private DataSource usedDs;
    private static final String USED = "used";
    private static final String USED_MEMORY_COLOR = "48a2e0"; //blue

    /**
     * Create a Memory Statistics object with the given EF environment and serverInfo.
     * 
     * @param raldanor an EF environment reference
     * @param serverInfo the server
     */
    public Memory(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
        super(raldanor, "memory");
        this.serverInfo = serverInfo;
        initializeDsList();
        initializeGraphList();
    }

    private void initializeDsList() {
        usedDs = new DataSource(DataSource.createDsName(getName(), USED), USED_MEMORY_COLOR,
                Configuration.getHeartbeat(getRaldanor()).intValue());
        getDsList().add(usedDs);
    }

    private void initializeGraphList() {
        for (int timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
            // Each graph plots only the used data source, with "Bytes" as its unit label.
            getGraphList()
                    .add(new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()), getGraphName(getUsedDs().getName()),
                            getDsList(), getRaldanor(), timeInterval, Graph.GraphType.AREA, "Bytes"));
        }
    }

    private String getGraphName(String dsName) {
        return getServerInfo().getHost() + "_" + dsName;
    }

    @Override
    public void updateData() {
        getLog().debug("Updating Memory data.");
        // Nothing is updated while the server status is not OK, so the previous used, total and
        // free values remain.
        if (checkServerinfoStatus()) {
            long used = getServerInfo().getHeapUsed();
            // Total is the committed heap, not the physical memory. For example, 1024 MiB
            // committed with 768 MiB used gives a free value of 256 MiB.
            total = getServerInfo().getHeapCommitted();
            free = total - used;
            usedDs.setValue(Long.valueOf(used));

            getLog().debug(
                    "Updating data with the following information: freeMem (" + free + "), totalMem (" + total + ")");
            sendSystemNotifications();
        }
        else {
            getLog().warn(String.format("Skipping check for unavailable server: %s", serverInfo.getHost()));
        }
    }

    private void sendSystemNotifications() {
        long used = getUsed();
        long total = getTotal();

        // This guard avoids dividing by zero when no heap is committed.
        if (total <= 0) {
            getLog().debug(String.format("JVM total heap is 0 for server %s, skipping.", serverInfo.getHost()));
            return;
        }

        // With the numbers above, 768 of 1024 gives 75.0, which is passed to checkAndNotify.
        double heapPercent = ((double) used / (double) total) * 100.0;
        getLog().debug(
                String.format("Server %s JVM heap usage: %.1f%%", serverInfo.getHost(), heapPercent));
        checkAndNotify(JVM_THRESHOLD_KEY, heapPercent,
                String.format("High JVM heap usage on %s", serverInfo.getHost()),
                String.format(
                        "JVM heap on server %s is %.1f%% used (%s of %s), which exceeds the configured threshold of %d%%.",
                        serverInfo.getHost(), heapPercent, Utils.humanReadableByteCount(used, true, true),
                        Utils.humanReadableByteCount(total, true, true),
                        readThreshold(JVM_THRESHOLD_KEY)),
                DEDUP_JVM + serverInfo.getHost());
    }

    @Override
    public void updateData(FetchData data) {
        // When no stored values exist for the used data source, used is set to 0 and total and
        // free both fall back to the physical memory size. Otherwise the stored values are not
        // read, and a live update runs instead.
        double[] values = data.getValues(usedDs.getName());
        if (Utils.isEmpty(values)) {
            usedDs.setValue(0);
            total = getServerInfo().getTotalPhysicalMemorySize();
            free = total;
        }
        else {
            updateData();
        }
    }

    public Node toHistoricalElem(Document document) {
        final Element viewElem = XmlUtils.createViewElem(document, getName());
        for (Graph graph : getGraphList()) {
            viewElem.appendChild(graph.toElem(document));
        }
        return viewElem;
    }

    public Long getUsed() {
        return usedDs.getValue().longValue();
    }
    
    private ServerInfo getServerInfo() {
        return serverInfo;
    }

    public Node toElem(Document document) {
        final Element viewElem = XmlUtils.createViewElem(document, getName());
        // The chart reads getUsed, getFree and getTotal, so it is drawn only when the server
        // status is OK.
        if (checkServerinfoStatus()) {
            viewElem.appendChild(createChartElement(document));
        }
        else {
            viewElem.appendChild(XmlUtils.createWarningElem(document, "Server Unavailable"));
        }
        return viewElem;
    }

    private boolean checkServerinfoStatus() {
        return ServerInfo.Status.OK == serverInfo.getStatus();
    }

    private Element createChartElement(Document document) {
        // Two stacked series, used and free, whose labels carry human-readable sizes and whose
        // values are raw byte counts. Used is drawn in the data source's colour and free in a
        // fixed aqua.
        String[] seriesNames = { "Used: " + Utils.humanReadableByteCount(getUsed(), true, true),
                "Free: " + Utils.humanReadableByteCount(getFree(), true, true) };
        String[] seriesValues = { getUsed().toString(), getFree().toString() };
        String[] colors = { getUsedDs().getChartColorStr(), "4bc0c0" };
        final BarChart chart = new BarChart(getName(), BarChart.BarsPosition.STACKED, seriesValues, seriesNames, colors,
                getRaldanor());
        // The value-axis interval is derived from the total heap through the human-readable size
        // helper.
        chart.setValLabelsInterval(Utils.humanReadableByteCount(getTotal(), true, false));
        chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
        final Element chartElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:chart");
        chartElem.appendChild(chart.toXmlElement(document));
        return chartElem;
    }

    public void setFree(Long free) {
        this.free = free;
    }

    public Long getFree() {
        return free;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getTotal() {
        return total;
    }

    public DataSource getUsedDs() {
        return usedDs;
    }

    public void setUsedDs(DataSource usedDs) {
        this.usedDs = usedDs;
    }
}
