/*
 * Samples disk usage for one directory and renders it as XML charts. A configured external script
 * is run with the directory's absolute path, and its standard output is read as key=value
 * properties. The values fill five data sources registered with the base resource: the directory's
 * own used size, the filesystem's used and free bytes, and its used and free inodes. The mount
 * point the script reports is saved to a hidden file in the statistics spooler folder, so
 * updateData(FetchData), which refills the values from stored data, can restore it. After a live
 * update, the used percentage is checked against a configured threshold for notifications.
 * createElem and toHistoricalElem build the current-usage and historical views.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.charts.PieChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FileSystem extends AbstractResource {

    public static final String REPOSITORY_RESOURCE_NAME = "repository";
    public static final String SESSION_SPOOLERS_RESOURCE_NAME = "sessionSpoolers";
    public static final String SESSION_SHARED_FOLDERS_RESOURCE_NAME = "sessionSharedFolders";

    /**
     * Prefix joined with the mount point to form the key passed to checkAndNotify, so each mount
     * point gets its own key, e.g. "admin.stats.storage./data".
     */
    protected static final String DEDUP_STORAGE = "admin.stats.storage.";
    protected static final String STORAGE_THRESHOLD_KEY = "ADMIN_NOTIFICATIONS_STORAGE_THRESHOLD";
    /**
     * Bound used by isValidLong; a value equal to or above Long.MAX_VALUE counts as invalid.
     */
    private static final BigInteger MAX_LONG_BIGINT = BigInteger.valueOf(Long.MAX_VALUE);
    
    private DataSource fsAvailInodesDs;
    private DataSource fsUsedInodesDs;
    private DataSource fsAvailSizeDs;
    private DataSource fsUsedSizeDs;

    /**
     * Holds the size of this directory alone, not of the whole filesystem, and is the only series
     * graphed over time.
     */
    private DataSource usedSizeDs;

    private static final String FS_OTHER_SIZE_COLOR = "48a2e0";

    private static final String FS_AVAIL_INODES = "fsAvailInodes";
    private static final String FS_USED_INODES = "fsUsedInodes";
    private static final String FS_AVAIL_SIZE = "fsAvailSize";
    private static final String FS_USED_SIZE = "fsUsedSize";

    private static final String USED_SIZE = "usedSize";

    private static final String FS_AVAIL_INODES_COLOR = "4bc0c0";
    private static final String FS_USED_INODES_COLOR = "48a2e0";
    private static final String FS_AVAIL_SIZE_COLOR = "4bc0c0";

    /**
     * Read once when usedSizeDs is built in the constructor, so a later setUsedSizeColor call does
     * not change that data source's color unless initializeDsList runs again.
     */
    private String usedSizeColor = FS_OTHER_SIZE_COLOR;
    private final File path;

    /**
     * Stays null until the first updateData call of either kind.
     */
    private String mountPoint;
    
    /**
     * Keys expected in the script's properties output; each key is looked up through name(), so
     * the constant names must match the script's keys exactly.
     */
    private enum FSProperty {
        FS_PATH_USED_SIZE,
        FS_MOUNT_POINT,
        FS_USED_SIZE,
        FS_AVAIL_SIZE,
        FS_USED_INODES,
        FS_AVAIL_INODES
    }

    public FileSystem(ScriptletEnvironment raldanor, String dirPath, String name) {
        super(raldanor, name);
        // Made absolute so the argument handed to the script does not depend on the process
        // working directory.
        path = new File(dirPath).getAbsoluteFile();
        if (!path.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory path " + dirPath);
        }

        // initializeDsList must run first, because initializeGraphList reads usedSizeDs.
        initializeDsList();
        initializeGraphList();
    }

   void initializeDsList() {
        fsAvailInodesDs = new DataSource(
                DataSource.createDsName(getName(), FS_AVAIL_INODES),
                FS_AVAIL_INODES_COLOR, Configuration.getHeartbeat(getRaldanor()));
        fsUsedInodesDs = new DataSource(
                DataSource.createDsName(getName(), FS_USED_INODES),
                FS_USED_INODES_COLOR, Configuration.getHeartbeat(getRaldanor()));
        fsAvailSizeDs = new DataSource(
                DataSource.createDsName(getName(), FS_AVAIL_SIZE),
                FS_AVAIL_SIZE_COLOR, Configuration.getHeartbeat(getRaldanor()));
        // Built without a color; the charts never color a series from this data source, and the
        // "Other" slice uses FS_OTHER_SIZE_COLOR instead.
        fsUsedSizeDs = new DataSource(
                DataSource.createDsName(getName(), FS_USED_SIZE),
                Configuration.getHeartbeat(getRaldanor()));

        usedSizeDs = new DataSource(
                DataSource.createDsName(getName(), USED_SIZE),
                getUsedSizeColor(), Configuration.getHeartbeat(getRaldanor()));

        // The order of this list is the order in which updateData(FetchData) restores the values.
        getDsList().add(fsAvailInodesDs);
        getDsList().add(fsUsedInodesDs);
        getDsList().add(fsAvailSizeDs);
        getDsList().add(fsUsedSizeDs);
        getDsList().add(usedSizeDs);
    }

    void initializeGraphList() {
        // One single-series list is shared by every graph built below.
        List<DataSource> graphDsList = new ArrayList<DataSource>();
        graphDsList.add(getUsedSizeDs());

        // Builds one area graph per configured time interval, all named after usedSizeDs;
        // toHistoricalElem selects graphs by that name.
        for (int timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
            getGraphList().add(new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()), getUsedSizeDs().getName(),
                    graphDsList, getRaldanor(), timeInterval, Graph.GraphType.AREA, "Bytes"));
        }
    }

    @Override
    public void updateData() {

        getLog().debug("Updating FileSystem data.");

        try {
            // The script receives the absolute directory path as its only argument.
            String fsinfoCmd = Configuration.getFsInfoScript(getRaldanor()) + " " + getPath();
            Process p = Runtime.getRuntime().exec(fsinfoCmd);
            getLog().debug("Executing command: " + fsinfoCmd);
            Properties fsProps = new Properties();
            // Standard output is parsed as java.util.Properties; any key the script leaves out
            // falls back to the defaults used below.
            try (InputStreamReader in = new InputStreamReader(p.getInputStream(), Charset.defaultCharset());) {
                fsProps.load(in);
            }
            // Falls back to "/" when the script reports no mount point.
            mountPoint = fsProps.getProperty(FSProperty.FS_MOUNT_POINT.name(), "/");
            
            // A missing key becomes "0" and so stores 0; malformed text also yields 0 through
            // parseLongSafe.
            getUsedSizeDs().setValue(parseLongSafe(fsProps.getProperty(FSProperty.FS_PATH_USED_SIZE.name(), "0")));
            getFsUsedSizeDs().setValue(parseLongSafe(fsProps.getProperty(FSProperty.FS_USED_SIZE.name(), "0")));
            getFsAvailSizeDs().setValue(parseLongSafe(fsProps.getProperty(FSProperty.FS_AVAIL_SIZE.name(), "0")));
            getFsUsedInodesDs().setValue(parseLongSafe(fsProps.getProperty(FSProperty.FS_USED_INODES.name(), "0")));
            getFsAvailInodesDs().setValue(parseLongSafe(fsProps.getProperty(FSProperty.FS_AVAIL_INODES.name(), "0")));

            // Saved so updateData(FetchData), which has no script output, can recover the mount
            // point.
            Utils.writeFile(getMountPointFilePath(), mountPoint, getLog());

            // Runs only after a successful live read; an IOException above skips the notification
            // check.
            sendSystemNotifications();
        } catch (IOException e) {
            getLog().error("Unable to get spoolers statistics information", e);
        }
    }
    
    private void sendSystemNotifications() {
        // A threshold of zero or below turns the check off.
        int threshold = readThreshold(STORAGE_THRESHOLD_KEY);
        if(threshold <= 0) {
            getLog().debug("Storage notifications are disabled.");
            return;
        }
        getLog().debug(String.format("Checking storage usage: threshold=%d%%", threshold));
        long used = getFSUsedSize();
        long avail = getFSAvailSize();
        // Example: 30 GB used and 70 GB free give a total of 100 GB and a usage of 30.0%.
        long total = used + avail;
        // Avoids dividing by zero when the script reported no sizes, since missing values parse to
        // 0.
        if(total <= 0) {
            getLog().debug(String.format("Total size is 0 for filesystem %s, skipping.", getName()));
            return;
        }
        double usedPercent = (((double) used) / total) * 100.0; 
        getLog().debug(String.format("Filesystem %s (mount: %s) usage: %.1f%%", getName(), getMountPoint(), usedPercent));
        // The threshold is read again for the message text, and the last argument is the
        // per-mount-point key.
        checkAndNotify(STORAGE_THRESHOLD_KEY, usedPercent,
                String.format("Storage almost full on %s", getMountPoint()),
                String.format("Filesystem mounted on %s is %.1f%% full (%s used, %s free), "
                        + "which exceeds the configured threshold of %d%%.", 
                        getMountPoint(), usedPercent, 
                        Utils.humanReadableByteCount(used, true, true), 
                        Utils.humanReadableByteCount(avail, true, true),
                        readThreshold(STORAGE_THRESHOLD_KEY)),
                DEDUP_STORAGE + getMountPoint());
    }

    /**
     * Returns 0 for any input it cannot turn into a long, logging why. StringUtils.isNumeric
     * accepts only digit characters, so null, "", "-5" and "1.5" all give 0.
     */
    private long parseLongSafe(String number) {
        long result = 0;
        if (StringUtils.isNumeric(number)) {
            // The BigInteger check comes first so that an over-long digit string, such as a
            // 20-digit value, is logged and skipped rather than thrown as an exception.
            if (isValidLong(new BigInteger(number))) {
                try {
                    result = Long.parseLong(number);
                }catch (NumberFormatException e) {
                    getLog().error(String.format("Unable to convert string %s to a number.", number), e);
                }
            } else {
                getLog().debug(String.format("Unable to convert string %s. It exceeds Long size.", number));
            }
        } else {
            getLog().error(String.format("Unable to convert string %s to a number.", number));
        }
        return result;
    }

     /**
      * A strict comparison: 9223372036854775807 returns false and 9223372036854775806 returns
      * true, while any negative value returns true.
      */
     boolean isValidLong(BigInteger number) {
        return MAX_LONG_BIGINT.compareTo(number) > 0;
    }

    @Override
    public void updateData(FetchData data) {
        // Restores every registered data source from the fetched data; if a lookup throws, that
        // source is set to -1.0, so its getter then returns -1.
        for (DataSource ds : getDsList()) {
            try {
                ds.setValue(retrieveValue(data, ds.getName()));
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Retrieve value: %s,  data: %s, dsName: %s", 
                            retrieveValue(data, ds.getName()), data, ds.getName()));
                }
                
            } catch (Exception exc) {
                getLog().error("Cannot read any value for data source " + ds.getName());
                ds.setValue(-1.0);
            }
        }
        // Restores the mount point saved by the live update, or "?" when no file exists.
        mountPoint = readDataSourceFile(getMountPointFilePath());
    }

    protected String getMountPointFileName() {
        // Only spaces are replaced, and a leading dot is added; e.g. the name "session spoolers"
        // becomes ".session_spoolers.mountpoint".
        return "." + getName().replaceAll(" ", "_") + ".mountpoint";
    }

    protected String getMountPointFilePath() {
        return Utils.getStatisticsSpoolerPath(getRaldanor()) + File.separator + getMountPointFileName();
    }

    public Node createElem(Document document, FileSystem... otherFSList) {

        // The view is labelled with the mount point, while the folder items below carry resource
        // names.
        Element viewElem = XmlUtils.createViewElem(document, "file-system", getMountPoint());

        /* Important: the folder item must contain the resource name and not the mount point */
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "folder", "", getName()));

        for (FileSystem otherFS : otherFSList) {
            viewElem.appendChild(XmlUtils.createDataItemElem(document, "folder", "", otherFS.getName()));
        }

        /* Create a chart with filesystem statistics */
        viewElem.appendChild(createFSChartElement(document, otherFSList));

        // Skipped when both inode counts are zero or below, for example after a failed fetch has
        // set both to -1.
        if (getFSUsedInodes() > 0 || getFSAvailInodes() > 0) {
            /* Create a chart with filesystem inodes statistics */
            viewElem.appendChild(createInodesChartElement(document));
        }

        return viewElem;
    }

    /**
     * Create a chart with statistics of space used by folder/spooler
     * @return the file-system type chart element <br>
     * {@code
     * <pre>
     *   &lt;view name="file-system">
     *     &lt;data_item name="folder">/tmp/dir5&lt;/data_item>
     *     &lt;data_item name="folder">/tmp/dir6&lt;/data_item>
     *     &lt;ef:chart type="file-system">
     *      &lt;ef:chart type="donut">
     *        &lt;ef:value label="value 1" label2="label 1" seriescolor="#4bc0c0">15&lt;/ef:value>
     *        &lt;ef:value label="value 2" label2="label 2" seriescolor="#48a2e0">15&lt;/ef:value>
     *        &lt;ef:value label="value 3" label2="label 3" seriescolor="CCCCCC">70&lt;/ef:value>
     *      &lt;/ef:chart>
     *     &lt;/ef:chart>
     *   &lt;/view>
     * </pre>
     * }
     */
    private Element createFSChartElement(Document document, FileSystem... otherFSList) {
        List<String> seriesValues = new ArrayList<String>();
        List<String> seriesLabels = new ArrayList<String>();
        List<String> colors = new ArrayList<String>();

        // Series order is this directory, then each other directory in argument order, then
        // "Other", then, for the pie chart only, free space.
        Long pathUsedSize = getUsedSize();
        seriesValues.add(pathUsedSize.toString());
        seriesLabels.add(WordUtils.capitalize(getName()) + " Size: " + Utils.humanReadableByteCount(pathUsedSize, true, true));
        colors.add(getUsedSizeDs().getChartColorStr());

        long otherUsedSize = 0;
        for (FileSystem otherFS : otherFSList) {
            seriesValues.add(otherFS.getUsedSize().toString());
            seriesLabels.add(WordUtils.capitalize(otherFS.getName()) + " Size: " +
                    Utils.humanReadableByteCount(otherFS.getUsedSize(), true, true));
            colors.add(otherFS.getUsedSizeDs().getChartColorStr());
            otherUsedSize += otherFS.getUsedSize();
        }

        // The "Other" slice is the filesystem's used size minus every listed directory; e.g. 100
        // used, 30 here and 20 plus 10 elsewhere give 40. It is left out when the used size is 0
        // or below.
        Long fsUsedSize = getFSUsedSize();
        if (fsUsedSize > 0) {
            Long otherSpace = fsUsedSize - pathUsedSize - otherUsedSize;
            seriesValues.add(otherSpace.toString());
            seriesLabels.add("Other: " + Utils.humanReadableByteCount(otherSpace, true, true));
            colors.add(FS_OTHER_SIZE_COLOR);
        }

        Element chartElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:chart");
        chartElem.setAttribute("type", "file-system");
        Long fsAvailSize = getFSAvailSize();
        // Summed as BigInteger so a total that would overflow a long can be detected instead of
        // wrapping.
        BigInteger totalSpace = BigInteger.valueOf(fsUsedSize).add(BigInteger.valueOf(fsAvailSize));

        // A total at or above Long.MAX_VALUE is treated as unlimited: a grouped bar chart is drawn
        // without a free-space series, and the description reads "Unlimited Size".
        if (!isValidLong(totalSpace)) {
            BarChart chart = new BarChart("file-system", BarChart.BarsPosition.GROUPED, Utils.getArray(seriesValues),
                    Utils.getArray(seriesLabels), Utils.getArray(colors), getRaldanor(), 120, 300);
            chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
            // The value-label interval is taken from the used size, since there is no usable
            // total.
            chart.setValLabelsInterval(Utils.humanReadableByteCount(fsUsedSize, true, false));
            chartElem.setAttribute("description", "Unlimited Size");
            chartElem.appendChild(chart.toXmlElement(document));
        } else {
            // For a bounded total, a pie chart gets a free-space slice, and the description holds
            // the total in bytes.
            seriesValues.add(fsAvailSize.toString());
            seriesLabels.add("Free Space: " + Utils.humanReadableByteCount(getFSAvailSize(), true, true));
            colors.add(getFsAvailSizeDs().getChartColorStr());
            PieChart chart = new PieChart("file-system", Utils.getArray(seriesValues), Utils.getArray(seriesLabels), 
                            Utils.getArray(colors), getRaldanor());
            chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);
            chartElem.setAttribute("description", totalSpace.toString());
            chartElem.appendChild(chart.toXmlElement(document));
        }
        return chartElem;
    }

    /**
     * Create a chart with statistics of inodes usage by folder/spooler
     * @return the inodes type chart element <br>
     * {@code
     * <pre>
     *   &lt;view name="file-system">
     *     &lt;data_item name="folder">/tmp/dir5&lt;/data_item>
     *     &lt;data_item name="folder">/tmp/dir6&lt;/data_item>
     *     &lt;ef:chart type="inodes">
     *      &lt;ef:chart type="donut">
     *        &lt;ef:value label="value 1" label2="label 1" seriescolor="#48a2e0">15&lt;/ef:value>
     *        &lt;ef:value label="value 2" label2="label 2" seriescolor="#4bc0c0">15&lt;/ef:value>
     *      &lt;/ef:chart>
     *     &lt;/ef:chart>
     *   &lt;/view>
     * </pre>
     * }
     */
    private Element createInodesChartElement(Document document) {
        // The sum of used and free inodes becomes the chart description; e.g. 200 used plus 800
        // free gives "1000".
        long totalInodes = getFSUsedInodes() + getFSAvailInodes();
        String[] seriesValues = {getFSUsedInodes().toString(), getFSAvailInodes().toString()};
        // The false flag passed to the byte formatter is used here because these are inode counts,
        // not byte sizes.
        String[] seriesLabels = {"Used: " + Utils.humanReadableByteCount(getFSUsedInodes(), false, true),
                "Free: " + Utils.humanReadableByteCount(getFSAvailInodes(), false, true)};
        String[] colors = {getFsUsedInodesDs().getChartColorStr(), getFsAvailInodesDs().getChartColorStr()};
        PieChart chart = new PieChart("inodes", seriesValues, seriesLabels, colors, getRaldanor());
        chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);

        Element chartElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:chart");
        chartElem.setAttribute("type", "inodes");
        chartElem.setAttribute("description", Long.toString(totalInodes));
        chartElem.appendChild(chart.toXmlElement(document));

        return chartElem;
    }

    public Node toHistoricalElem(Document document) {
        // Unlike createElem, this view is labelled with the resource name rather than the mount
        // point.
        Element viewElem = XmlUtils.createViewElem(document, "file-system", getName());

        for (Graph graph : getGraphList()) {
            // Keeps only the graphs named after usedSizeDs, which are the ones made in
            // initializeGraphList, one per time interval.
            if (getUsedSizeDs().getName().equals(graph.getName())) {
                viewElem.appendChild(graph.toElem(document));
            }
        }

        return viewElem;
    }

    /**
     * Returns the first line of the file, or "?" when the file does not exist or reading it throws
     * an IOException.
     */
    private String readDataSourceFile(String filePath) {
        String fs = "?";
        File file = new File(filePath);
        if (file.exists()) {
            try {
                fs = Files.readAllLines(Paths.get(file.getAbsolutePath()), Charset.defaultCharset()).get(0);
            } catch (IOException exc) {
                getLog().error("Error reading file " + file.getAbsolutePath(), exc);
            }
        }
        return fs;
    }

    protected DataSource getFsAvailInodesDs() {
        return fsAvailInodesDs;
    }

    protected DataSource getFsUsedInodesDs() {
        return fsUsedInodesDs;
    }

    protected DataSource getFsAvailSizeDs() {
        return fsAvailSizeDs;
    }

    protected DataSource getFsUsedSizeDs() {
        return fsUsedSizeDs;
    }

    /**
     * The stored double is truncated by longValue(), so -1.0 after a failed fetch becomes -1.
     */
    public Long getUsedSize() {
        return usedSizeDs.getValue().longValue();
    }

    public Long getFSUsedSize() {
        return fsUsedSizeDs.getValue().longValue();
    }

    public Long getFSAvailSize() {
        return fsAvailSizeDs.getValue().longValue();
    }

    private Long getFSUsedInodes() {
        return fsUsedInodesDs.getValue().longValue();
    }

    private Long getFSAvailInodes() {
        return fsAvailInodesDs.getValue().longValue();
    }
    
    @VisibleForTesting
    void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public DataSource getUsedSizeDs() {
        return usedSizeDs;
    }

    public String getUsedSizeColor() {
        return usedSizeColor;
    }

    public void setUsedSizeColor(String usedSizeColor) {
        this.usedSizeColor = usedSizeColor;
    }


    public File getPath() {
        return path;
    }

    public String getMountPoint() {
        return mountPoint;
    }
}
