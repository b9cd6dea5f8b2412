/*
 * Owns one RRD4J database file in the statistics spooler, which holds the data sources of every
 * resource registered with addRes. createOrUpdateRRDb drives one cycle: refresh each resource's
 * values, move the file aside if its stored definition differs, create it if absent, write one
 * sample and render every graph. The definition and the resource array are both built lazily on
 * first use and then cached, so all addRes calls must come first. loadLastSample reads the newest
 * MAX archive row back into resources. Each method that opens the file closes it through
 * try-with-resources.
 */
package com.ef.statistics.rrd;

import com.ef.statistics.Configuration;
import com.ef.statistics.StatisticsException;
import com.ef.statistics.Utils;
import com.ef.statistics.resources.AbstractResource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;

public abstract class AbstractRRDb
{
    /**
     * Name of the file, placed in the EF_SPOOLER directory, that records the RRD spooler path.
     */
    private static final String SPOOLER_INFO_FILE_NAME  =
        ".statistics" + "-spooler";
    private final ScriptletEnvironment raldanor;
    private final String rrdFileName;
    private final SpoolerDetails rrdSpooler;
    private final String rrdPath;
    private RrdDef rrdDef;
    private AbstractResource[] resArray;
    private final List<AbstractResource> resList;

    public AbstractRRDb(ScriptletEnvironment raldanor, String rrdFileName)
    {
        this.raldanor = raldanor;
        rrdSpooler = Utils.getStatisticsSpooler(raldanor);
        getLog().info(String.format("Found %s as RRD spooler",
                                    rrdSpooler.getPath()));
        this.rrdFileName = rrdFileName;
        // The path is fixed at construction, e.g. file name "stats" gives "<spooler
        // path>/stats.rrd".
        this.rrdPath =
                getRrdSpoolerPath() + File.separator + rrdFileName + ".rrd";
        getLog().info(String.format("Using %s as RRD path", rrdPath));
        this.resList = new ArrayList<>();
    }

    public void createOrUpdateRRDb()
    {
        // Values are refreshed first so the sample written by updateDb is current.
        updateData();
        File file = new File(getRrdPath());
        // checkDefinition also returns false when the file cannot be opened or compared, so an
        // unreadable file is moved aside too.
        if (file.exists() && !checkDefinition()) {
            getLog().info(String.format("DB %s exists so creating its backup",
                                        file));
            createBackup();
        }
        // Checked again after the backup: a file that was moved no longer exists and is recreated
        // with the current definition. If the move failed, the old file stays and the steps below
        // use it.
        if (!file.exists()) {
            getLog().info(String.format("DB %s does NOT exist so creating it",
                                        file));
            createDb();
        }
        updateDb();
        createHistoricalCharts();
    }

    private void createBackup()
    {
        // The suffix has minute precision, so two backups of the same path within one minute get
        // the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
        try {
            Path backupPath =
                Paths.get(getRrdPath() + "." + sdf.format(new Date()) +
                          ".backup");
            Files.move(Paths.get(getRrdPath()), backupPath,
                       StandardCopyOption.ATOMIC_MOVE);
            getLog().info("Creating RRDb backup file " + backupPath);
        } catch (IOException e) {
            getLog().error("Error on backup process of RRDb file " +
                           getRrdPath(), e);
        }
    }

    private boolean checkDefinition()
    {
        try (RrdDb rrdDb = openDb()) {
            // Compares the stored definition with the cached one built from the registered
            // resources; any difference in sources or archives leads to replacement.
            if (rrdDb.getRrdDef().equals(getRrdDef())) {
                getLog().debug("New database has same definition of previous rrd file " +
                               getRrdPath());
                return true;
            } else
                getLog().warn("New database has different definition from previous rrd file. It will be substituted.");
        } catch (IOException | StatisticsException e) {
            getLog().error("Error creating RRDb file " + getRrdPath(), e);
        }
        return false;
    }

    private RrdDef createRrdDefinition()
    {
        // The start time is one step before now, because RRD4J accepts only updates later than the
        // start. For example, with a step of 300 and a current time of 1000 s, the start is 700 s.
        long time =
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long step = Configuration.getStep(getRaldanor()).intValue();
        RrdDef rrdDefinition = new RrdDef(getRrdPath(), time - step, step);
        rrdDefinition.setVersion(2);
        // Data sources are added resource by resource in addRes order, each in its own getDsList
        // order.
        for (AbstractResource res : getResList()) {
            for (DataSource ds : res.getDsList()) {
                rrdDefinition.addDatasource(ds.getDefinition());

            }
        }
        // Three MAX archives share the same xff and row count but consolidate over different step
        // counts, giving three time resolutions.
        rrdDefinition.addArchive(ConsolFun.MAX,
                                 Configuration.getXff(getRaldanor()),
                                 Configuration.getFirstArchiveSteps(getRaldanor()),
                                 Configuration.getArchivesRowsNo(getRaldanor()));
        rrdDefinition.addArchive(ConsolFun.MAX,
                                 Configuration.getXff(getRaldanor()),
                                 Configuration.getSecondArchiveSteps(getRaldanor()),
                                 Configuration.getArchivesRowsNo(getRaldanor()));
        rrdDefinition.addArchive(ConsolFun.MAX,
                                 Configuration.getXff(getRaldanor()),
                                 Configuration.getThirdArchiveSteps(getRaldanor()),
                                 Configuration.getArchivesRowsNo(getRaldanor()));
        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Creating RRDb file %s. Estimated file size: %d",
                                         rrdDefinition.dump(),
                                         rrdDefinition.getEstimatedSize()));
        }
        // These checks only log; the definition is returned either way.
        if (!rrdDefinition.hasDatasources()) {
            getLog().error("No RRD datasource specified. At least one is needed.");
        }
        if (!rrdDefinition.hasArchives()) {
            getLog().error("No RRD archive specified. At least one is needed.");
        }
        return rrdDefinition;
    }

    private void createDb()
    {
        File file = new File(getRrdSpoolerPath());
        if (!file.exists()) {
            getLog().error(String.format("The spooler %s does not exist.",
                                         file.getAbsolutePath()));
        }
        // RrdDb.of with a definition writes a new file at its path.
        try (RrdDb rrdDb = RrdDb.of(getRrdDef())) {
            if (rrdDb.getRrdDef().equals(getRrdDef()))
                getLog().debug(String.format("Valid %s file created.",
                                             getRrdPath()));
            else
                getLog().error("Invalid RRD file created.");

        } catch (IOException e) {
            getLog().error("Error creating RRDb file " + getRrdPath(), e);
        }
    }

    private void updateDb()
    {
        updateDb(getResArray());
    }

    private void updateDb(AbstractResource... resources)
    {
        try (RrdDb rrdDb = openDb()) {
            // createSample stamps the sample with the current time, so every resource's values
            // land in one row.
            Sample sample = rrdDb.createSample();
            for (AbstractResource res : resources) {
                for (DataSource dsEntry : res.getDsList()) {
                    // Each value is keyed by the source name, which must match a name in the
                    // file's definition.
                    sample.setValue(dsEntry.getName(), dsEntry.getValue());
                }
            }
            getLog().debug(String.format("Updating RRDb file %s with following data: %s",
                                         getRrdPath(), sample.dump()));
            sample.update();
        } catch (IOException | StatisticsException e) {
            getLog().error("Error updating RRDb file " + getRrdPath(), e);
        }
    }

    void updateData()
    {
        updateData(getResArray());
    }

    void updateData(AbstractResource... resources)
    {
        // Each resource refreshes its own values in registration order.
        for (AbstractResource res : resources) {
            res.updateData();
        }
    }

    public void loadLastSample(AbstractResource... resources) throws IOException,
                                                                     StatisticsException
    {
        try (RrdDb rrd = openDb()) {
            long lastUpdateTime = rrd.getLastArchiveUpdateTime();
            // The start and end are both the last archive update time at step resolution, so the
            // fetch covers just the newest row.
            FetchRequest request =
                rrd.createFetchRequest(ConsolFun.MAX, lastUpdateTime,
                                       lastUpdateTime,
                                       Configuration.getStep(getRaldanor())
                                                    .intValue());
            FetchData fetchData = request.fetchData();
            for (AbstractResource res : resources) {
                // Each resource decides what to take from the fetched row.
                res.updateData(fetchData);
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Fetched data at time %d: %s",
                                             lastUpdateTime, fetchData));
            }
        }
    }

    @VisibleForTesting
    RrdDb openDb() throws IOException, StatisticsException
    {
        try {
            return RrdDb.of(getRrdPath());
        } catch (IOException e) {
            getLog().error("Error opening RRDb file: " + getRrdPath(), e);
            Integer statisticsHeartbeat =
                Configuration.getHeartbeat(raldanor);
            // Failure shortly after the spooler was created is reported as not-yet-available. For
            // example, with a heartbeat of 600 and a spooler created 300 s ago, a
            // StatisticsException is thrown; past 600 s an IOException is thrown instead.
            if (Calendar.getInstance().getTimeInMillis() -
                rrdSpooler.getCreationTime().getTime() <=
                TimeUnit.SECONDS.toMillis(statisticsHeartbeat)) {
                throw new StatisticsException("RaldaNor statistics are not yet available.");
            } else
                throw new IOException(String.format("Database %s doesn't exist.",
                                                    getRrdPath()), e);
        }
    }

    private void createHistoricalCharts()
    {
        createHistoricalCharts(getResArray());
    }

    private void createHistoricalCharts(AbstractResource... resources)
    {
        // Renders every graph of every resource from this database file, in resource then graph
        // order.
        Arrays.stream(resources)
              .flatMap(res -> res.getGraphList().stream())
              .forEach(graph -> graph.toFile(getRrdPath()));
    }

    void createSpoolerInfoFile()
    {
        String fileName =
            getRaldanor().getEnvironment().getProperty("EF_SPOOLER") +
            File.separator +
            SPOOLER_INFO_FILE_NAME;
        try {
            File file = new File(fileName);
            getLog().debug("RRd Spooler info file name is " + fileName);
            if (!file.createNewFile()) {
                getLog().debug(String.format("RRd Spooler info file %s already exists.",
                                             fileName));
            }
            // FileOutputStream truncates an existing file, so it ends up holding only the current
            // spooler path, written in the platform default charset.
            try (Writer writer =
                         new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()),
                                                Charset.defaultCharset())) {
                writer.write(getRrdSpoolerPath());
            }
        } catch (IOException e) {
            getLog().error(String.format("RRd Spooler info file %s creation fails.",
                                         fileName), e);
        }
    }


    String getRrdFileName()
    {
        return rrdFileName;
    }

    protected String getRrdSpoolerPath()
    {
        return rrdSpooler.getPath();
    }

    ScriptletEnvironment getRaldanor()
    {
        return raldanor;
    }

    Log getLog()
    {
        // The logger is named after the runtime subclass, not AbstractRRDb.
        return getRaldanor().getLog(this.getClass().getName());
    }

    private List<AbstractResource> getResList()
    {
        return resList;
    }

    void addRes(AbstractResource res)
    {
        resList.add(res);
    }

    private AbstractResource[] getResArray()
    {
        // The array is a snapshot taken on first use; resources added later appear in the
        // definition but not in updates or charts.
        if (resArray == null) {
            resArray = getResList().toArray(new AbstractResource[]{});
        }
        // A clone is returned so callers cannot alter the cached order.
        return resArray.clone();
    }

    private RrdDef getRrdDef()
    {
        // Built once, so its start time and sources are those from the first call.
        if (rrdDef == null)
            rrdDef = createRrdDefinition();
        return rrdDef;
    }

    public String getRrdPath()
    {
        return rrdPath;
    }
}
