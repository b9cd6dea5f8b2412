package com.ef.statistics.rrd;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders the datasources of an RRD file over the last timeInterval hours to an image in destPath,
 * and describes that image as an XML element with a download link.
 */
public class Graph {

    private static final int YGRID_LIMIT = 10;
    private static final double YGRID_STEP = 1;

    /**
     * GenerateCSVFile compares the unit against the literal "NONE", so both places must keep the
     * same text.
     */
    public static final String NO_UNIT = "NONE"; // Do not change this value.
    private static final String NAME_SEPARATOR = "-";

    /**
     * @param verticalLabel measurement unit
     * @param type defines the graph type to display values on chart.
     *        GraphType.AREA is a filled-area.
     *        GraphType.LINE is a simple value plot
     */
    public Graph(String destPath, String name, List<DataSource> dsList, ScriptletEnvironment raldanor, int timeInterval, GraphType type, String verticalLabel) {
        this.destPath = destPath;
        this.name = name;
        this.dsList = dsList; // NOT a copy!
        this.raldanor = raldanor;
        this.timeInterval = timeInterval;
        this.type = type;
        this.verticalLabel = verticalLabel;
    }

    /**
     * Create an RRD Graph specifying NO_UNIT on vertical axis
     */
    public Graph(String destPath, String name, List<DataSource> dsList, ScriptletEnvironment raldanor, int timeInterval, GraphType type) {
        this(destPath, name, dsList, raldanor, timeInterval, type, NO_UNIT);
    }

    // RRD Chart parameters
    private ScriptletEnvironment raldanor;
    private String destPath;
    private String name;
    private GraphType type;
    private List<DataSource> dsList;
    private int timeInterval;
    private String verticalLabel;
    private boolean useIntegerYGrid = false;
    private double gridStep = 0.0;
    private int labelFactor = 0;

    /**
     * Creates the chart using data from RRD.
     * @param rrdPath this is the path of the rrd to read data from.
     */
    public void toFile(String rrdPath) {
        // A name of "CPU_USAGE_Compute" with interval 24 gives "CPU_USAGE_Compute-24". toElem
        // builds the same name for the download link.
        String imageName = getName() + NAME_SEPARATOR + getTimeInterval();
        try {
            String fileName = imageName + "." + Configuration.getGraphImageExt(getRaldanor());
            Path imagePath = Paths.get(getDestPath(), fileName);
            // The image is first written under a "tmp" prefix in the same directory and then
            // moved, so the final name is only replaced by a finished file.
            Path tmpPath = Paths.get(getDestPath(), "tmp" + fileName);
            getLog().debug("Creating chart " + imagePath);

            final File file = new File(rrdPath);
            // If the RRD file is missing, nothing is rendered. The move below then fails and is
            // only logged, so the previous image stays in place.
            if (file.exists()) {
                // Ensure the RRD db is closed.
                try (final RrdDb rrdDb = RrdDb.getBuilder().setPath(rrdPath).setReadOnly(true).build()) {

                    RrdGraphDef gDef = createRRDGraphDef(rrdPath);
                    gDef.setFilename(tmpPath.toString());
                    // The interval is in hours, so 24 becomes 86400 seconds. The window ends at
                    // the last archive update rather than the current time, so a stale database
                    // still shows its last data.
                    long fetchInterval = TimeUnit.HOURS.toSeconds(getTimeInterval().intValue());
                    long fetchEnd = rrdDb.getLastArchiveUpdateTime();
                    long fetchStart = fetchEnd - fetchInterval;
                    gDef.setTimeSpan(fetchStart, fetchEnd);

                    RrdGraph graph = createRRDGraph(gDef);
                    if (graph != null) {
                        graph.render(new BufferedImage(Configuration.getGraphWidth(getRaldanor()), Configuration.getGraphHeight(getRaldanor()), BufferedImage.TYPE_INT_RGB).getGraphics());
                    }
                } // Ensure close, try-with-resources syntax.
            }
            // Ensure move in all cases
            try {
                // Both paths are in destPath, so the atomic move stays within one file store.
                // REPLACE_EXISTING overwrites the previous image.
                Files.move(tmpPath, imagePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                getLog().debug(String.format("Moving of %s to %s failed.", tmpPath, imagePath), e);
            }
        } catch (IOException e) {
            getLog().debug(String.format("RRD graph %s creation failed.", imageName), e);
        }
    }

    /**
     * Creates a RRD graph and updates its scale if required
     * @param gDef RrdGraphDef
     * @return RrdGraph
     */
    private RrdGraph createRRDGraph(RrdGraphDef gDef) {
        RrdGraph graph = null;
        try {
            graph = new RrdGraph(gDef);
            // The first print line is the rounded MAX of the first datasource only, because
            // createRRDGraphDef adds one "%.0f" print per datasource in list order. "NaN" means no
            // data in the window and counts as 0.
            if (isUseIntegerYGrid()) {
                final String[] printedLines = graph.getRrdGraphInfo().getPrintLines();
                final String maxStr = printedLines[0];
                getLog().debug("max = " + maxStr);
                final int max;
                if ("NaN".equals(maxStr)) {
                    max = 0;
                } else {
                    max = Integer.parseInt(maxStr);
                }
                // With a maximum of 7 the axis is fixed at 0..10, with a grid line every 1 and a
                // label every 10 lines. With a maximum of 25 the automatic scale stays.
                if (max <= YGRID_LIMIT) {
                    gDef.setMaxValue(YGRID_LIMIT);
                    gDef.setValueAxis(YGRID_STEP, YGRID_LIMIT);
                    try {
                        // The graph is built again because the new axis only takes effect in a new
                        // RrdGraph. If this rebuild fails, the first graph is kept.
                        graph = new RrdGraph(gDef);
                    } catch (IOException e) {
                        getLog().debug("Updating scale of RRDGraph failed.", e);
                    }
                }
            }
        } catch (IOException e) {
            getLog().debug("RRD graph creation failed.", e);
        }
        return graph;
    }

    /**
     * Create a RRD Graph definition from a RRDd db.
     * @param rrdPath - the source rrd db
     * @return the corresponding RRDGraphDef istance
     */
    private RrdGraphDef createRRDGraphDef(String rrdPath) {
        RrdGraphDef gDef = new RrdGraphDef();
        gDef.setWidth(Configuration.getGraphWidth(getRaldanor()));
        gDef.setHeight(Configuration.getGraphHeight(getRaldanor()));
        gDef.setImageFormat(Configuration.getGraphImageExt(getRaldanor()));
        // -- No-units check
        if (!NO_UNIT.equals(getVerticalLabel())) {
            // If the unit is make sense then set it
            // otherwise leave blank
            gDef.setVerticalLabel(getVerticalLabel());
        }
        gDef.setShowSignature(false);
        // -- Smoothing lines.
        gDef.setAntiAliasing(true);
        gDef.setTextAntiAliasing(true);

        gDef.setNoLegend(true);

        // Forcing ValueAxis timestamp step and labels
        if (getGridStep() != 0.0 && getLabelFactor() != 0) {
            gDef.setValueAxis(getGridStep(), getLabelFactor());
        }

        gDef.setMinValue(0);

        // Adding datasources
        for (DataSource dsEntry : getDsList()) {
            // All the data name taken from the RRD db will have a 'virtual_' stem
            // This is done in order to simplify the datasource renaming without
            // touching the real data inside the RRD db
            String virtualDsName = "virtual_" + dsEntry.getName();
            // MAX consolidation is used, the same function the CSV export fetches.
            gDef.datasource(virtualDsName, rrdPath, dsEntry.getName(), ConsolFun.MAX);

            // Manage chart representation
            if (type == GraphType.AREA) {
                gDef.area(virtualDsName, dsEntry.getChartColor());
            } else if (type == GraphType.LINE) {
                gDef.line(virtualDsName, dsEntry.getChartColor(), 2);
            }
            // Label (or comment) in the area + value (without decimals)
            gDef.print(virtualDsName, ConsolFun.MAX, "%.0f");
        }
        return gDef;
    }

    /**
     * Builds the XML element describing this graph.
     * @param document
     * @return An graph Element representing itself.
     */
    public final Element toElem(final Document document) {
        // This must match the file name written by toFile, or the link points to a missing image.
        String imageNameComplete = getName() + NAME_SEPARATOR + getTimeInterval() + "." + Configuration.getGraphImageExt(raldanor);

        // Link rewriting!!!
        final String imageUrl =
                getRaldanor().getEnvironment().getProperty("EF_DOWNLOAD_URL")
                + "?_spooler=" + Utils.getStatisticsSpooler(getRaldanor()).getUri()
                + "&_file=" + imageNameComplete
                + "&_plugin=" + Utils.getPluginName();

        return XmlUtils.createGraphElem(document, getDsName(), getTimeInterval().toString(), getVerticalLabel(), imageUrl);
    }

    /**
     * Retrieve the name to show.
     * The name had been simplified to reduce verbosity.
     *  Ex. CPU_USAGE_Compute => Compute
     * @return the clean datasource name.
     */
    private String getDsName() {
        // Only the part after the last underscore is kept: "CPU_USAGE_Compute" becomes "Compute".
        // A name with no underscore is returned whole.
        String dsName = getName();
        if (dsName.contains("_")) {
            dsName = dsName.substring(dsName.lastIndexOf("_") + 1);
        }
        return dsName;
    }

    /**
     * Retrieve the package logger.
     * @return the logger associated to the package.
     */
    protected Log getLog() {
        return getRaldanor().getLog(this.getClass().getName());
    }
    //--- Getters and setters

    public Integer getTimeInterval() {
        return timeInterval;
    }

    public void setRaldanor(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(GraphType type) {
        this.type = type;
    }

    public void setDsList(List<DataSource> dsList) {
        this.dsList = dsList;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void setVerticalLabel(String verticalLabel) {
        this.verticalLabel = verticalLabel;
    }

    public void setUseIntegerYGrid(boolean useIntegerYGrid) {
        this.useIntegerYGrid = useIntegerYGrid;
    }

    public void setGridStep(double gridStep) {
        this.gridStep = gridStep;
    }

    public void setLabelFactor(int labelFactor) {
        this.labelFactor = labelFactor;
    }

    public ScriptletEnvironment getRaldanor() {
        return raldanor;
    }

    public String getDestPath() {
        return destPath;
    }

    public String getName() {
        return name;
    }

    public GraphType getType() {
        return type;
    }

    public List<DataSource> getDsList() {
        return dsList;
    }

    public String getVerticalLabel() {
        return this.verticalLabel;
    }

    public boolean isUseIntegerYGrid() {
        return useIntegerYGrid;
    }

    public double getGridStep() {
        return gridStep;
    }

    public int getLabelFactor() {
        return labelFactor;
    }

    //--- TYPES

    public enum GraphType {
        AREA, LINE;
    }
}
