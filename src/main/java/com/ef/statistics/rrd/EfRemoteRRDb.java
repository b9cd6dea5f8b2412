/*
 * Records CPU, memory and JVM figures for one server, identified by its ServerInfo, in a
 * round-robin database, and reports them as XML or JSON. The constructor builds the three
 * resources and registers them with the base class. The live load report refreshes all three
 * through updateData before rendering them, and the history report covers only CPU and memory.
 * toJsonNode opens the database file directly and reads the maximum CPU system load and used
 * memory over a window of hours ending at the last archive update. It returns them as timestamped
 * data points under the server's host name.
 */
package com.ef.statistics.rrd;

import com.ef.statistics.Configuration;
import com.ef.statistics.StatisticsException;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.resources.Cpu;
import com.ef.statistics.resources.DataPoint;
import com.ef.statistics.resources.JVM;
import com.ef.statistics.resources.Memory;
import com.ef.statistics.resources.ResourceUnit;
import com.ef.statistics.resources.ResourceValue;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EfRemoteRRDb extends AbstractRRDb {
    /**
     * Fallback window, in hours, used by toJsonNode when the requested interval is zero or
     * negative.
     */
    public static final int DEFAULT_INTERVAL_HOURS = 6;

    private final Cpu cpu;
    private final Memory memory;
    private final JVM jvm;
    private final ServerInfo serverInfo;

    public EfRemoteRRDb(ScriptletEnvironment raldanor, String rrdFile, ServerInfo serverInfo) {
        super(raldanor, rrdFile);

        cpu = new Cpu(getRaldanor(), serverInfo);
        memory = new Memory(getRaldanor(), serverInfo);
        jvm = new JVM(getRaldanor(), serverInfo);

        this.serverInfo = serverInfo;

        addRes(cpu);
        addRes(memory);
        addRes(jvm);
    }

    public Element createServerLoadElement(Document document) {
        // The resources are refreshed before rendering, so the element shows current values; the
        // order of appends below sets the order JVM, CPU, memory in the output.
        updateData(cpu, memory, jvm);
        Element groupElem = XmlUtils.createGroupElem(document, "remote-load", getRrdFileName(), serverInfo.getHost());
        groupElem.appendChild(jvm.toElem(document));
        groupElem.appendChild(cpu.toElem(document));
        groupElem.appendChild(memory.toElem(document));
        return groupElem;
    }

    public Element createServerLoadHistoryElement(Document document) {
        createSpoolerInfoFile();
        // Unlike the load element, the history leaves out the JVM resource.
        Element groupElem = XmlUtils.createGroupElem(document, "remote-history", getRrdFileName(), serverInfo.getHost());
        groupElem.appendChild(cpu.toHistoricalElem(document));
        groupElem.appendChild(memory.toHistoricalElem(document));
        return groupElem;
    }

    /**
     * Example: an interval of 48 reads the 172800 seconds before the last update, and the debug
     * line reads "48 hours or 2 days"; day counts are cut down, so 6 hours shows as 0 days.
     */
    public JsonNode toJsonNode(long interval) throws IOException, StatisticsException {
        if (interval <= 0) {
            interval = DEFAULT_INTERVAL_HOURS;
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Fetching data going back %d hours or %d days", interval, TimeUnit.HOURS.toDays(interval)));
        }

        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        // With NON_NULL, null fields of the data points are left out of the JSON rather than
        // written as null.
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        List<DataPoint> dataPoints = new ArrayList<>();
        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Opening RRD located at %s to fetch data", getRrdPath()));
        }

        // try-with-resources closes the database before the JSON is built, including when the
        // fetch throws.
        try (RrdDb rrdDb = openDb()) {
            // The window ends at the last archive update rather than the current clock, so a
            // database that stopped updating still returns its latest data.
            long end = rrdDb.getLastArchiveUpdateTime();
            long start = end - TimeUnit.HOURS.toSeconds(interval);

            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Fetching data - from %s to %s",
                                            humanReadableDate(start),
                                            humanReadableDate(end)));
            }

            // MAX consolidation keeps the peak within each step, so short load spikes stay visible
            // in the returned points.
            FetchRequest fetchRequest = rrdDb.createFetchRequest(ConsolFun.MAX,
                    start,
                    end,
                    Configuration.getStep(getRaldanor())
            );

            // The filter limits the fetch to the CPU system load and used memory data sources, so
            // dsNames holds only those.
            fetchRequest.setFilter(ResourceUnit.CPU_SYS_LOAD.resourceName(), ResourceUnit.MEMORY_USED.resourceName());

            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Fetch request:\n%s", fetchRequest.dump()));
            }

            FetchData fetchData = fetchRequest.fetchData();

            int rowCount = fetchData.getRowCount();
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Fetched %d data points", rowCount));
            }

            String[] dsNames = fetchData.getDsNames();

            for (int row = 0; row < rowCount; row++) {
                List<ResourceValue> resourceValues = new ArrayList<>();
                // Each row becomes one data point holding one value per fetched data source, tied
                // to that row's timestamp.
                for (int dsIndex = 0; dsIndex < dsNames.length; dsIndex++) {
                    double value = fetchData.getValues(dsIndex)[row];

                    resourceValues.add(new ResourceValue(ResourceUnit.of(dsNames[dsIndex]).withValue(value)));
                }

                // If the fetch returned no data sources, no data points are added, and "server"
                // becomes an empty array.
                if (!resourceValues.isEmpty()) {
                    dataPoints.add(new DataPoint(fetchData.getTimestamps()[row], resourceValues));
                }
            }
        }

        ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
        rootNode.put("host", serverInfo.getHost());
        rootNode.set("server", OBJECT_MAPPER.valueToTree(dataPoints));

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("ServerLoad JSON:\n%s", rootNode.toPrettyString()));
        }

        return rootNode;
    }

    /**
     * Formats epoch seconds in the JVM's default time zone and locale as weekday, month name, day,
     * year and 12-hour time with an AM/PM marker, for debug logging only.
     */
    private String humanReadableDate(long seconds) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochSecond(seconds),
                ZoneId.systemDefault()
        );

        return dateTime.format(
                DateTimeFormatter.ofPattern(
                        "EEEE, MMMM d, yyyy h:mm a"
                )
        );
    }
}
