/*
 * Collects grid job counts for statistics. updateData asks the grid service for the cluster list,
 * then asks for every job of each cluster and tallies them into total, done, running and pending
 * counters. Those counters are written into four data sources, which the line graphs built at
 * construction plot for each configured time interval. updateData(FetchData) instead reloads the
 * four values from stored data, and toHistoricalElem renders the graphs and the current counts as
 * XML. The constructor must build the data source list before the graph list, because each Graph
 * is handed that list.
 */
package com.ef.statistics.resources;

import com.ef.EFError;
import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JOB number datasource<br>
 * 
 */
public class Jobs extends AbstractResource {
    /**
     * One data source per counter; updateData writes all four together, and the getters below read
     * them back.
     */
    private DataSource totalCountDs;
    private DataSource doneCountDs;
    private DataSource runningCountDs;
    private DataSource pendingCountDs;

    /**
     * Suffixes combined with the resource name "jobs" by DataSource.createDsName to form the data
     * source names; updateData(FetchData) looks stored values up by those same names.
     */
    private static final String TOTAL_COUNT = "count";
    private static final String DONE_COUNT = "doneCount";
    private static final String RUNNING_COUNT = "runningCount";
    private static final String PENDING_COUNT = "pendingCount";

    /**
     * Hex RGB colours without a leading '#', one per data source.
     */
    private static final String TOTAL_COUNT_COLOR = "ff9800"; //orange
    private static final String DONE_COUNT_COLOR = "4bc0c0"; //aqua
    private static final String RUNNING_COUNT_COLOR = "48a2e0"; //blue
    private static final String PENDING_COUNT_COLOR = "ffcd56"; //yellow

    /**
     * Absolute path of the grid service descriptor, which is EF_ROOT followed by GRID_SDF_PATH;
     * both service calls in updateData go through it.
     */
    private final String gridSdf;

    static final String GRID_SDF_PATH = "/plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml";
    static final String ALL_JOBS_SERVICE_URI = "//com.raldanor.grid/list.all.jobs.data";
    static final String CLUSTERS_SERVICE_URI = "//com.raldanor.grid/list.clusters.data";

    /**
     * The order matters: the grid descriptor path is resolved first, then the data sources are
     * created, and only then the graphs, which read getDsList().
     */
    public Jobs(ScriptletEnvironment raldanor) {
        super(raldanor, "jobs");

        // get the service descriptor for the grid services
        gridSdf = raldanor.getEnvironment().getProperty("EF_ROOT") + GRID_SDF_PATH;

        initializeDsList();
        initializeGraphList();
    }

    /**
     * Every data source gets the same heartbeat from Configuration. They are added to the shared
     * list in the fixed order total, done, running, pending.
     */
    private void initializeDsList() {
        totalCountDs = new DataSource(DataSource.createDsName(getName(), TOTAL_COUNT),
                TOTAL_COUNT_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());
        doneCountDs = new DataSource(DataSource.createDsName(getName(), DONE_COUNT),
                DONE_COUNT_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());
        runningCountDs = new DataSource(DataSource.createDsName(getName(), RUNNING_COUNT),
                RUNNING_COUNT_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());
        pendingCountDs = new DataSource(DataSource.createDsName(getName(), PENDING_COUNT),
                PENDING_COUNT_COLOR, Configuration.getHeartbeat(getRaldanor()).intValue());

        getDsList().add(totalCountDs);
        getDsList().add(doneCountDs);
        getDsList().add(runningCountDs);
        getDsList().add(pendingCountDs);
    }

    /**
     * Builds one line graph per configured interval, each plotting all four job data sources. An
     * integer Y grid is used because the values are job counts.
     */
    private void initializeGraphList() {
        for (int timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
            Graph jobsGraph = new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()), getName(),
                    getDsList(), getRaldanor(), timeInterval, Graph.GraphType.LINE);
            jobsGraph.setUseIntegerYGrid(true);
            getGraphList().add(jobsGraph);
        }
    }

    @Override
    public void updateData() {
        getLog().debug("Updating Jobs data.");
        // Local tallies start at zero, so a failed cluster call still publishes zeros, or partial
        // sums, from the finally block.
        int count = 0;
        int done = 0;
        int running = 0;
        int pending = 0;

        try {
            // A single parameter map is reused: it is empty for the cluster listing and then
            // overwritten for each cluster before the job listing.
            final Map<String, Object> parameters = new HashMap<>();
            final Element listClusters = (Element) getRaldanor().execute(gridSdf, "//com.raldanor.grid/list.clusters.data",
                    parameters);

            // Errors reported inside the cluster reply are only logged as warnings. Any
            // grid:cluster elements that are present are still processed.
            if (listClusters != null) {
                // check for errors
                NodeList errors = listClusters.getElementsByTagName("ef:error");
                for (int i = 0; i < errors.getLength(); i++) {
                    final Element error = (Element) errors.item(i);
                    final EFError efError = new EFError(error);
                    getLog().warn(
                            CLUSTERS_SERVICE_URI + " fails, with errors (" + efError.toString() + ").");
                }

                // get cluster IDs
                final NodeList clusters = listClusters.getElementsByTagName("grid:cluster");
                // Each cluster contributes through its "id" and "type" attributes, which are
                // passed as the "cluster" and "grid" parameters.
                for (int i = 0; i < clusters.getLength(); i++) {
                    final Element cluster = (Element) clusters.item(i);
                    final String clusterId = cluster.getAttribute("id");
                    final String clusterType = cluster.getAttribute("type");

                    // get the jobs
                    parameters.put("cluster", clusterId);
                    parameters.put("grid", clusterType);
                    parameters.put("maxResults", "-1"); // no limit
                    // This inner try makes a failure on one cluster log an error and move on to
                    // the next cluster, instead of aborting the whole tally.
                    try {
                        final Element listAllJobsData = (Element) getRaldanor().execute(gridSdf, ALL_JOBS_SERVICE_URI,
                                parameters);

                        // check for errors
                        errors = listAllJobsData.getElementsByTagName("ef:error");
                        // If a job reply contains any ef:error, all of that cluster's jobs are
                        // skipped, and nothing from it is added to the counts.
                        if (errors.getLength() > 0) {
                            getLog().warn(ALL_JOBS_SERVICE_URI + " failed for clusterId = " + clusterId + " and clusterType = "
                                    + clusterType);
                        }
                        else {
                            // data elements
                            final NodeList jobs = listAllJobsData.getElementsByTagName("grid:job");
                            for (int j = 0; j < jobs.getLength(); j++) {
                                final Element job = (Element) jobs.item(j);
                                // Only the exact attribute value "true" marks a job array. A
                                // missing attribute, which DOM returns as an empty string, means a
                                // plain job.
                                final boolean isArray = "true".equals(job.getAttribute("is-array"));

                                if (isArray) {
                                    NodeList statusElem = job.getElementsByTagName("grid:array-status");
                                    // check if the job-array has status, if not it is still inserting to the system
                                    if (statusElem.getLength() > 0) {
                                        // A job array is tallied from its grid:counter children.
                                        // The state is taken from each counter's "grid" attribute
                                        // and the number from its text.
                                        NodeList counterList = job.getElementsByTagName("grid:counter");
                                        for (int k = 0; k < counterList.getLength(); k++) {
                                            Element counter = (Element) counterList.item(k);
                                            // If the counter text does not parse, countNumber
                                            // stays 0, so that counter is skipped by the check
                                            // below rather than failing the cluster.
                                            int countNumber = 0;
                                            try {
                                                countNumber = Integer.parseInt(counter.getTextContent());
                                            }
                                            catch (NumberFormatException e) {
                                                getLog().debug(String.format(
                                                        "Error converting the grid:counter content of the job-array with id: %s",
                                                        job.getAttribute("id")));
                                                getLog().error(String.format("Error getting the status of job-array with id: %s",
                                                        job.getAttribute("id")));
                                            }
                                            // Any nonzero counter adds to count, even one whose
                                            // state is not DONE, RUN or PEND. For example,
                                            // counters DONE=3, RUN=2 and EXIT=1 give done 3,
                                            // running 2 and count 6, so the total can exceed the
                                            // sum of the three named states.
                                            if (countNumber != 0) {
                                                switch (counter.getAttribute("grid")) {
                                                    case "DONE":
                                                        done += countNumber;
                                                        break;
                                                    case "RUN":
                                                        running += countNumber;
                                                        break;
                                                    case "PEND":
                                                        pending += countNumber;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // This sits outside the switch, so counters of
                                                // unrecognised states still go into the total.
                                                count += countNumber;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // A plain job counts as one. Only the text of its first
                                    // grid:status element decides the state.
                                    NodeList statusElem = job.getElementsByTagName("grid:status");
                                    if (statusElem.getLength() > 0) {
                                        // As with arrays, a status other than DONE, RUN or PEND
                                        // leaves the three state counters unchanged but still goes
                                        // into count.
                                        switch (statusElem.item(0).getTextContent()) {
                                            case "DONE":
                                                done++;
                                                break;
                                            case "RUN":
                                                running++;
                                                break;
                                            case "PEND":
                                                pending++;
                                                break;
                                            default:
                                                break;
                                        }
                                        // A job with no status element is logged and left out of
                                        // every counter, including the total.
                                        count++;
                                    }
                                    else {
                                        getLog().error(String.format("Error getting status of job with id: %s",
                                                job.getAttribute("id")));
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any exception while fetching or parsing one cluster's jobs lands here,
                        // including a cast or a null reply. The counts gathered so far are kept.
                        getLog().error(ALL_JOBS_SERVICE_URI + " failed for clusterId = " + clusterId + " and clusterType = "
                                + clusterType, e);
                    }
                }
            }
        }
        catch (Exception e) {
            // This is reached when the cluster listing itself throws. The finally block then
            // publishes the zeros, or whatever had been tallied.
            getLog().error(CLUSTERS_SERVICE_URI + " failed", e);
        }
        finally {
            // Runs on every path, so the data sources are refreshed on each update even after a
            // failure.
            getLog().debug(
                    "count = " + count + ", done = " + done + ", running = " + running + ", pending = " + pending);
            getTotalDs().setValue(count);
            getDoneDs().setValue(done);
            getRunningDs().setValue(running);
            getPendingDs().setValue(pending);
        }
    }

    @Override
    public void updateData(FetchData data) {
        // Fills the four data sources from stored data, looked up by each data source's name.
        try {
            getTotalDs().setValue(Double.valueOf(retrieveValue(data, getTotalDs().getName())));
            getDoneDs().setValue(Double.valueOf(retrieveValue(data, getDoneDs().getName())));
            getRunningDs().setValue(Double.valueOf(retrieveValue(data, getRunningDs().getName())));
            getPendingDs().setValue(Double.valueOf(retrieveValue(data, getPendingDs().getName())));

        }
        catch (Exception e) {
            getLog().error("Cannot read data about jobs", e);
            // If any lookup or conversion fails, all four are set to -1, including any already
            // filled above, so a failed read shows as -1 and not as zero jobs.
            getTotalDs().setValue(-1);
            getDoneDs().setValue(-1);
            getRunningDs().setValue(-1);
            getPendingDs().setValue(-1);
        }
    }

    /**
     * Wraps each graph's XML and then four data items, done, running, pending and total, in a view
     * element named after the resource.
     */
    public Node toHistoricalElem(Document document) {
        Element viewElem = XmlUtils.createViewElem(document, getName());
        for (Graph graph : getGraphList()) {
            viewElem.appendChild(graph.toElem(document));
        }
        // The counts come from the data sources' current values, so they reflect the last
        // updateData call of either form.
        viewElem.appendChild(
                XmlUtils.createDataItemElem(document, getName(), "done", getDoneCount().toString()));
        viewElem.appendChild(XmlUtils.createDataItemElem(document, getName(), "running",
                getRunningCount().toString()));
        viewElem.appendChild(
                XmlUtils.createDataItemElem(document, getName(), "pending", getPendingCount().toString()));
        viewElem.appendChild(
                XmlUtils.createDataItemElem(document, getName(), "total", getTotalCount().toString()));
        return viewElem;
    }

    /**
     * The stored value is truncated to an int. After a failed read this returns -1.
     */
    public Integer getTotalCount() {
        return getTotalDs().getValue().intValue();
    }

    public Integer getDoneCount() {
        return getDoneDs().getValue().intValue();
    }

    public Integer getRunningCount() {
        return getRunningDs().getValue().intValue();
    }

    public Integer getPendingCount() {
        return getPendingDs().getValue().intValue();
    }

    /**
     * The setters replace the field only. The instance added to getDsList() and to the graphs at
     * construction stays there.
     */
    public DataSource getTotalDs() {
        return totalCountDs;
    }

    public void setTotalDs(DataSource totalDs) {
        this.totalCountDs = totalDs;
    }

    public DataSource getDoneDs() {
        return doneCountDs;
    }

    public void setDoneDs(DataSource doneDs) {
        this.doneCountDs = doneDs;
    }

    public DataSource getRunningDs() {
        return runningCountDs;
    }

    public void setRunningDs(DataSource runningDs) {
        this.runningCountDs = runningDs;
    }

    public DataSource getPendingDs() {
        return pendingCountDs;
    }

    public void setPendingDs(DataSource pendingDs) {
        this.pendingCountDs = pendingDs;
    }
}
