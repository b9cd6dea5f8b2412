/*
 * Checks the admin statistics services against samples made during setup. start points the
 * repository folder at a temp directory and starts the portal. It then waits up to 60 s for the
 * scheduler's first sample to make a memory graph, and takes that file's folder as the statistics
 * spooler. Next it writes settings with a step of 1 and low thresholds, starts a 60 s grid job and
 * runs "update" twice, just over a second apart. The tests read the spooler files, the graphs, the
 * CSV export and the notifications that result. Every call goes through run in a scheduled
 * context, as the trigger runs.
 */
package com.ef.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The statistics of the admin plug-in through their SDF services, behind the licence check, with
 * the stand-in grid plug-in of stubs/plugins/grid and notifications on embedded Derby. The system
 * trigger samples once at start, with the shipped settings; the test then samples each second
 * (ADMIN_RRDB_STEP=1), as "efadmin" in a scheduled context, as the trigger runs it.
 */
class StatisticsTest {

    /**
     * Path relative to the EF root.
     */
    static final String SDF = "plugins/admin/WEBAPP/lib/xml/com.raldanor.statistics.xml";

    static Portal portal;
    /**
     * Set in start from the first graph found, then used as a folder for the file listing and the
     * expected spooler link.
     */
    static Path spooler;
    static Path repository;

    @BeforeAll
    static void start() throws Exception {
        // the statistics read the repository folder from the JVM's system properties
        repository = Files.createTempDirectory("repository");
        // Set before Portal.start, so the property is already there when the scheduler's first
        // sample runs; stop deletes the folder.
        System.setProperty("ef.repository.dir", repository.toString());
        portal = Portal.start();
        portal.layStubPlugins();
        // the trigger's first run (the scheduler starts some 20 s after the portal) makes the statistics
        // spooler and its files with the shipped step
        Path data = portal.getEfRoot().resolveSibling("data/spoolers");
        // The assignment sits inside the loop condition: 600 polls of 100 ms allow about 60 s. If
        // no graph appears, spooler stays null and getParent below throws, failing the whole
        // class.
        for (int i = 0; i < 600 && (spooler = find(data, "_memory.used-168.png")) == null; i++) {
            Thread.sleep(100);
        }
        spooler = spooler.getParent();
        Path conf = Files.createDirectories(portal.getEfRoot().resolveSibling("conf/plugins/admin"));
        // Step 1 and 7200 archive rows, plus thresholds of 0, 0 and 1 for CPU, storage and JVM;
        // notifiesTheAdminsOnce relies on the JVM one. The first sample was made with the shipped
        // step, which is why later samples move files aside.
        Files.write(conf.resolve("test.efconf"), ("ADMIN_RRDB_STEP=1\nADMIN_RRDB_ARCHIVES_ROWS=7200\n"
                + "ADMIN_NOTIFICATIONS_CPU_THRESHOLD=0\nADMIN_NOTIFICATIONS_STORAGE_THRESHOLD=0\n"
                + "ADMIN_NOTIFICATIONS_JVM_THRESHOLD=1\n").getBytes(StandardCharsets.UTF_8));
        // A job sleeping 60 s keeps jobs.runningCount at 1 during the two updates; the CSV test
        // expects that last value.
        run("plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml", "alice", "//com.raldanor.grid/job.submit",
                "command", "sleep 60");
        // Waits more than one step between updates, so each sample lands in its own one-second
        // slot and the CSV gets at least two data rows.
        Thread.sleep(1100);
        statistics("efadmin", "update");
        Thread.sleep(1100);
        statistics("efadmin", "update");
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
        // Deletes the temporary repository after the portal is closed; failures are ignored.
        org.apache.commons.io.FileUtils.deleteQuietly(repository.toFile());
    }

    /** @return a file under the folder whose name ends with the suffix, not one still being written */
    static Path find(Path dir, String suffix) throws Exception {
        // The walk stream is closed by the try block. Names starting with "tmp" are skipped as
        // files still being written.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(file -> file.getFileName().toString().endsWith(suffix)
                    && !file.getFileName().toString().startsWith("tmp")).findFirst().orElse(null);
        } catch (java.io.UncheckedIOException | java.nio.file.NoSuchFileException e) {
            // The folder may not exist yet, or a file may vanish during the walk; either counts as
            // not found, so the polling in start tries again.
            return null;
        }
    }

    /**
     * Always sets the scheduled context, even for the notifications lookup of the last test.
     */
    static Node run(String sdf, String user, String uri, String... options) throws Exception {
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class).getService(portal.getEfRoot().resolve(sdf).toString(), uri);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            ContextUtils.getContext().setScheduledContext(true);
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    /** @return the text of a statistics service's output, or the whole result when it holds an error */
    static String statistics(String user, String service, String... options) throws Exception {
        Node result = run(SDF, user, "//com.raldanor.statistics/" + service, options);
        // An error gives the whole serialized result, so a test can check for "ef:error";
        // otherwise it gives the output text that tests parse as JSON or CSV.
        return XMLUtils.getFirstElementByTagName(result, "ef:error") != null ? XMLUtils.nodeToString(result)
                : XMLUtils.getEfOutputText(result);
    }

    /**
     * Serializes the whole result, always as efadmin, for substring checks on the XML.
     */
    static String xml(String service) throws Exception {
        return XMLUtils.nodeToString(run(SDF, "efadmin", "//com.raldanor.statistics/" + service));
    }

    @Test
    void updatesTheDatabasesAndGraphsOfTheStatisticsSpooler() throws Exception {
        List<String> files = Arrays.stream(spooler.toFile().list()).collect(Collectors.toList());
        // Databases and graphs must exist in the spooler folder itself, both the plain and the
        // prefixed ("_"-named) ones.
        assertTrue(files.contains("efstatistics.rrd") && files.contains("jobs-6.png")
                && files.contains("repository.usedSize-24.png"), files.toString());
        assertTrue(files.stream().anyMatch(f -> f.endsWith("_efstatistics.rrd"))
                && files.stream().anyMatch(f -> f.endsWith("_cpu.load-168.png")), files.toString());
        // the trigger's file, made with another step, was moved aside; the next sample reused the new one
        assertEquals(2, files.stream().filter(f -> f.endsWith(".backup")).count(), files.toString());
        // graph links name the statistics spooler, not the caller's
        String usage = xml("usage");
        assertTrue(usage.contains("_file=jobs-6.png") && usage.contains("_spooler=spooler://" + spooler), usage);
    }

    @Test
    void showsTheServerLoadInXmlAndJson() throws Exception {
        String xml = xml("server.load");
        assertTrue(xml.contains("type=\"load\"") && xml.contains("name=\"file-system\"") && xml.contains("<ef:chart")
                && xml.contains("type=\"remote-load\"") && xml.contains("<data_item name=\"load-avg\""), xml);
        // With interval 1 the JSON holds a servers array; the first server's "server" points must
        // not be empty, and the first value of the first point is cpu.sys.load.
        JSONObject server = new JSONObject(statistics("efadmin", "server.load.json", "interval", "1"))
                .getJSONArray("servers").getJSONObject(0);
        JSONArray points = server.getJSONArray("server");
        assertTrue(points.length() > 0 && points.getJSONObject(0).getJSONArray("values").getJSONObject(0)
                .getString("resource").equals("cpu.sys.load"), server.toString());
    }

    @Test
    void givesTheStorageOfEachFileSystemToAdminsOnly() throws Exception {
        // For an admin the output is an array of mounts, and the first lists Repository, Spoolers
        // and Free among its storages; bob gets an error result.
        JSONObject mount = new JSONArray(statistics("efadmin", "storage.data")).getJSONObject(0);
        String storages = mount.getJSONArray("storages").toString();
        assertTrue(storages.contains("\"Repository\"") && storages.contains("\"Spoolers\"")
                && storages.contains("\"Free\""), mount.toString());
        assertTrue(statistics("bob", "storage.data").contains("ef:error"));
    }

    @Test
    void exportsTheSamplesOfADataSourceAsCsv() throws Exception {
        // The header is "Date," plus the data source's label. Header plus two samples makes at
        // least three lines, and the last line's second column must read 1 from the running job.
        String[] csv = statistics("efadmin", "csv", "datasource", "jobs.runningCount", "interval", "1").split("\n");
        assertEquals("Date,Jobs runningCount", csv[0]);
        assertTrue(csv.length >= 3 && Double.parseDouble(csv[csv.length - 1].split(",")[1]) == 1, String.join("\n", csv));
        // a database outside the statistics spooler is refused
        assertEquals("", statistics("efadmin", "csv", "database", "../efstatistics", "interval", "1"));
    }

    @Test
    void notifiesTheAdminsOnceWhenTheJvmHeapPassesItsThreshold() throws Exception {
        // Reads efadmin's unread notifications through the notifications SDF. After the samples of
        // start, exactly one title starts "High JVM heap usage on", in category SYSTEM.
        JSONArray unread = new JSONArray(XMLUtils.getEfOutputText(run("plugins/notifications/WEBAPP/notifications.xml",
                "efadmin", "//notifications/unread")));
        int jvm = 0;
        for (int i = 0; i < unread.length(); i++) {
            JSONObject notification = unread.getJSONObject(i);
            if (notification.getString("title").startsWith("High JVM heap usage on")) {
                jvm++;
                assertEquals("SYSTEM", notification.getString("category"));
            }
        }
        assertEquals(1, jvm, unread.toString());
    }
}
