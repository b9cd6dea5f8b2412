/*
 * Publishes spooler counts as RRD data sources and graphs, on top of the file-system figures the
 * parent class already tracks. initializeDsList adds two gauges to the shared data source list:
 * one counts spoolers of type "data", the other counts open session spoolers. initializeGraphList
 * then adds one area graph per configured time interval for each gauge, so it needs those gauges
 * to exist first. updateData refreshes the parent's values and then re-queries the repository for
 * both counts. The two toHistorical methods each build an XML view from one gauge's graphs and its
 * current number.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Spoolers extends FileSystem
{
    public static final String RESOURCE_NAME = "spoolers";
    /**
     * Gauge for the data-spooler count, and likewise the session gauge below; each is null until
     * initializeDsList or its setter assigns it.
     */
    private DataSource totalCountDs;
    private DataSource sessionsCountDs;
    /**
     * Suffixes given to DataSource.createDsName, e.g. for a resource named "spoolers" the gauges
     * become "spoolers.count" and "spoolers.sessionsCount".
     */
    private static final String TOTAL_COUNT = "count";
    private static final String SESSIONS_COUNT = "sessionsCount";
    private static final String TOTAL_COUNT_COLOR = "ffcd56";
    private static final String SESSIONS_COUNT_COLOR = "ff9800";
    private static final String USED_SIZE_COLOR = "ffcd56";

    public Spoolers(ScriptletEnvironment raldanor, String spoolersDirPath)
    {
        super(raldanor, spoolersDirPath, RESOURCE_NAME);
    }

    @Override
    void initializeDsList()
    {
        // The parent runs first, so its entries come before the two count gauges in getDsList, and
        // that order carries into the RRD definition built from the list.
        super.initializeDsList();
        totalCountDs =
                new DataSource(DataSource.createDsName(getName(), TOTAL_COUNT),
                               TOTAL_COUNT_COLOR,
                               Configuration.getHeartbeat(getRaldanor())
                                            .intValue());
        sessionsCountDs =
                new DataSource(DataSource.createDsName(getName(), SESSIONS_COUNT),
                               SESSIONS_COUNT_COLOR,
                               Configuration.getHeartbeat(getRaldanor())
                                            .intValue());
        getDsList().add(totalCountDs);
        getDsList().add(sessionsCountDs);
        getUsedSizeDs().setChartColor(USED_SIZE_COLOR);
    }

    @Override
    void initializeGraphList()
    {
        // Reads the gauges created in initializeDsList, so it must run after it or getTotalCountDs
        // returns null.
        super.initializeGraphList();
        // One single-source list is shared by every interval's count graph, so each graph plots
        // only the count gauge.
        ArrayList<DataSource> countGraphDsList = new ArrayList<>();
        countGraphDsList.add(getTotalCountDs());
        for (int timeInterval :
             Configuration.getGraphTimeIntervals(getRaldanor())) {
            Graph countGraph =
                new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()),
                          getTotalCountDs().getName(), countGraphDsList,
                          getRaldanor(), timeInterval, Graph.GraphType.AREA);
            // Counts are whole numbers, so the Y axis uses integer steps.
            countGraph.setUseIntegerYGrid(true);
            getGraphList().add(countGraph);
        }
        // Same layout as above for the session gauge: a separate list, and one graph per interval.
        ArrayList<DataSource> sessionCountGraphDsList = new ArrayList<>();
        sessionCountGraphDsList.add(getSessionsCountDs());
        for (int timeInterval :
             Configuration.getGraphTimeIntervals(getRaldanor())) {
            Graph sessionGraph =
                new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()),
                          getSessionsCountDs().getName(),
                          sessionCountGraphDsList, getRaldanor(),
                          timeInterval, Graph.GraphType.AREA);
            sessionGraph.setUseIntegerYGrid(true);
            getGraphList().add(sessionGraph);
        }

    }

    @Override
    public void updateData()
    {
        getLog().debug("Updating Spoolers data.");
        // Parent values are refreshed first; both counts then come from a live repository query,
        // not from the RRD file.
        super.updateData();
        getTotalCountDs().setValue(getDataSpoolersNo());
        getSessionsCountDs().setValue(getSessionSpoolersNo());
    }

    private Integer getDataSpoolersNo()
    {
        // Counts every spooler whose type equals "data" exactly; the match is case-sensitive.
        return getRaldanor().queryAllSpoolers(spooler -> "data"
                                                        .equals(spooler
                                                                   .getType()))
                              .size();
    }

    private Integer getSessionSpoolersNo()
    {
        // A "session" spooler counts unless its status metadata is exactly "Closed", so a spooler
        // with no such metadata (null) is counted as open.
        return getRaldanor().queryAllSpoolers(spooler -> "session"
                                                        .equals(spooler
                                                                   .getType()) &&
                                                           !"Closed".equals(spooler.getMetadata("INTERACTIVE_SESSION_STATUS")))
                              .size();
    }

    public Node toHistoricalSpoolNoElem(Document document)
    {
        Element viewElem =
            XmlUtils.createViewElem(document, "spoolers-no");
        // Keeps only the graphs whose name equals the count gauge's name, which is the name
        // initializeGraphList passed to each count graph, so there is one graph per time interval.
        for (Graph graph : getGraphList()) {
            if (getTotalCountDs().getName().equals(graph.getName()))
                viewElem.appendChild(graph.toElem(document));
        }
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "number",
                                                         "",
                                                         getCount().toString()));
        return viewElem;
    }

    public Node toHistoricalSessionSpoolNoElem(Document document)
    {
        Element viewElem =
            XmlUtils.createViewElem(document, "interactive-spoolers-no");
        // The same filter applied to the session gauge, so only the session graphs are appended.
        for (Graph graph : getGraphList()) {
            if (getSessionsCountDs().getName().equals(graph.getName()))
                viewElem.appendChild(graph.toElem(document));
        }
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "number",
                                                         "",
                                                         getSessionsCount().toString()));
        return viewElem;
    }

    public Integer getSessionsCount()
    {
        // intValue drops any fraction, e.g. 3.0 gives 3; before any update the value is the 0.0
        // set by the DataSource constructor.
        return getSessionsCountDs().getValue().intValue();
    }


    public Integer getCount()
    {
        return getTotalCountDs().getValue().intValue();
    }

    public void setTotalCountDs(DataSource totalCountDs)
    {
        this.totalCountDs = totalCountDs;
    }

    public void setSessionsCountDs(DataSource sessionsCountDs)
    {
        this.sessionsCountDs = sessionsCountDs;
    }

    public DataSource getTotalCountDs()
    {
        return totalCountDs;
    }

    public DataSource getSessionsCountDs()
    {
        return sessionsCountDs;
    }
}
