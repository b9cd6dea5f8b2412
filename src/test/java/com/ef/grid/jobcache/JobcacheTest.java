/*
 * Exercises the job cache services against the grid plug-in that layStubPlugins lays into the test
 * EF root. call resolves a service in an SDF, marks the context scheduled or not, and executes it.
 * run always takes the scheduled path, jobcache prefixes the job cache URI and serializes the
 * result, and submit starts a job through the grid service and returns its grid:job element. Tests
 * feed job ids to the cache with jobcache.add.or.update, refresh it with trigger.load, and read it
 * back through list.jobs, job.info and spooler.jobs, matched with lists. The portal is shared by
 * all tests, so assertions look jobs up by their own ids.
 */
package com.ef.grid.jobcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The job cache through its SDF services (and the grid plug-in's jobcache.add.or.update) on
 * embedded Derby, behind the licence check, with the stand-in grid plug-in of stubs/plugins/grid
 * laid into the test EF_ROOT; "efadmin" (EF_ADMIN) passes admin-only, the other users do not. The
 * services run as a trigger runs them: the grid services they call then go through
 * RaldaNor.execute too, while from a session they end in the licence check.
 */
class JobcacheTest {

    /**
     * Paths relative to the EF root: GRID holds the grid services, including
     * jobcache.add.or.update; JOBCACHE holds the cache services.
     */
    static final String GRID = "plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml";
    static final String JOBCACHE = "plugins/grid/WEBAPP/lib/xml/com.raldanor.jobcache.xml";

    static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        portal.layStubPlugins();
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /**
     * Runs a service of the SDF as the user and returns its output; in a scheduled context, as a
     * trigger runs it, the services it calls run through RaldaNor.execute too.
     */
    static Node call(boolean scheduled, String sdf, String user, String uri, String... options) throws Exception {
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class).getService(portal.getEfRoot().resolve(sdf).toString(), uri);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            // Set inside the environment so it applies to this call; run always passes true, and
            // only callsTheGridOnTheLicensedPathOutsideTheScheduler passes false.
            ContextUtils.getContext().setScheduledContext(scheduled);
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < options.length; i += 2) {
                // Options are name/value pairs; an odd count throws at options[i + 1].
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    static Node run(String sdf, String user, String uri, String... options) throws Exception {
        return call(true, sdf, user, uri, options);
    }

    static String jobcache(String user, String service, String... options) throws Exception {
        // The result is serialized whole, so a refused call comes back as text containing ef:error
        // instead of throwing.
        return XMLUtils.nodeToString(run(JOBCACHE, user, "//com.raldanor.jobcache/" + service, options));
    }

    /** @return true if the GridML lists the job with that EF status */
    static boolean lists(String gridml, String id, String status) {
        // Matches a grid:job whose id attribute is exactly the id, because of the space before
        // id=. The job's first child, after optional whitespace, must be a grid:status with that
        // ef value. For example, <grid:job id="12"><grid:status ef="Running" matches ("12",
        // "Running"). The id goes into the regex unquoted, which is fine for numeric ids.
        return Pattern.compile("<grid:job[^>]* id=\"" + id + "\"[^>]*>\\s*<grid:status ef=\"" + status + "\"").matcher(gridml).find();
    }

    /** Submits a command to the stand-in scheduler: its GridML job. */
    static Element submit(String user, String command) throws Exception {
        // The job element comes from the submit output; null if the output holds no grid:job.
        return XMLUtils.getFirstElementByTagName(run(GRID, user, "//com.raldanor.grid/job.submit", "command", command), "grid:job");
    }

    @Test
    void cachesTheJobsOfTheGridAndFollowsTheirStatus() throws Exception {
        // sleep 60 keeps the job running for the whole test.
        Element job = submit("alice", "sleep 60");
        String id = job.getAttribute("id");
        String dir = XMLUtils.getFirstElementByTagName(job, "grid:execution-directory").getTextContent();
        // Registers the job in the cache with a cluster and the spooler of its execution
        // directory.
        run(GRID, "alice", "//com.raldanor.grid/jobcache.add.or.update", "jobids", id, "cluster", "cluster1",
                "spoolerUri", "spooler://" + dir);
        // The add also writes the job's status into the spooler's EF_SPOOLER_STATUS metadata.
        assertEquals("Running", portal.locate(SpoolerRepository.class).getSpooler("spooler://" + dir)
                .getMetadata("EF_SPOOLER_STATUS").getValue());

        assertTrue(lists(jobcache("alice", "list.jobs", "grid", "standin"), id, "Running"));
        String info = jobcache("alice", "job.info", "grid", "standin", "jobid", id);
        // job.info links to the job's spooler through a show-spooler entry carrying its URI.
        assertTrue(lists(info, id, "Running") && info.contains("show-spooler") && info.contains("uri=\"spooler://" + dir + "\""), info);
        assertTrue(lists(jobcache("alice", "spooler.jobs", "grid", "standin", "spoolerdir", dir), id, "Running"));

        // a job the cache was not told of comes with the next load, as does the end of the first
        String other = submit("bob", "true").getAttribute("id");
        // The kill goes through the grid alone, so the cache still says Running until the next
        // load.
        run(GRID, "alice", "//com.raldanor.grid/job.action.ws", "jobid", id, "action", "kill");
        assertTrue(lists(jobcache("alice", "list.jobs", "grid", "standin"), id, "Running"));
        // trigger.load re-reads the grid as efadmin: the killed job becomes Exit, and bob's job,
        // never added, appears as Done.
        jobcache("efadmin", "trigger.load");
        String list = jobcache("alice", "list.jobs", "grid", "standin", "cluster", "cluster1");
        assertTrue(lists(list, id, "Exit"), list);
        // The user filter lists bob's job to bob.
        assertTrue(lists(jobcache("bob", "list.jobs", "grid", "standin", "user", "bob"), other, "Done"));
    }

    @Test
    void answersWhenTheSpoolerIsNotFound() throws Exception {
        String id = submit("carol", "true").getAttribute("id");
        // The spooler URI names a directory that does not exist; the add must still succeed.
        String added = XMLUtils.nodeToString(run(GRID, "carol", "//com.raldanor.grid/jobcache.add.or.update",
                "jobids", id, "spoolerUri", "spooler:///nowhere"));
        assertFalse(added.contains("ef:error"), added);
        String jobs = jobcache("carol", "spooler.jobs", "grid", "standin", "spoolerdir", "/nowhere");
        // The job is still listed under that spooler directory, with the status the grid reports.
        assertTrue(lists(jobs, id, "Done"), jobs);
    }

    @Test
    void callsTheGridOnTheLicensedPathOutsideTheScheduler() throws Exception {
        String id = submit("erin", "true").getAttribute("id");
        // With the scheduled flag off, the grid call ends in the licence check, and its message
        // reaches the output.
        String info = XMLUtils.nodeToString(call(false, JOBCACHE, "erin", "//com.raldanor.jobcache/job.info", "grid", "standin", "jobid", id));
        assertTrue(info.contains("No licence behind the check"), info);
    }

    @Test
    void keepsMalformedGridMLAsAGridError() throws Exception {
        // Writes an SDF whose jobs service echoes an unclosed grid:job-list, GridML that cannot be
        // parsed.
        Path sdf = Files.createDirectories(portal.getEfRoot().resolve("plugins/broken/WEBAPP")).resolve("broken.xml");
        Files.write(sdf, ("<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"broken\"><ef:spooler ttl=\"-1\"/>"
                + "<ef:service id=\"jobs\"><ef:action result=\"text/plain\">echo '&lt;grid:job-list "
                + "xmlns:grid=\"http://www.raldanor.com/2000/GRID\"&gt;&lt;grid:job id=\"1\"'</ef:action></ef:service>"
                + "</ef:agent>").getBytes(StandardCharsets.UTF_8));
        // Looking the service up makes //broken/jobs resolvable before the cache calls it.
        portal.locate(ServiceDefinitionStore.class).getService(sdf.toString(), "//broken/jobs");
        Path conf = Files.createDirectories(portal.getEfRoot().resolveSibling("conf/plugins/grid")).resolve("broken.efconf");
        // Points the cache's list-jobs service at the broken one and sets GRID_XML_PLUGINS to
        // empty.
        Files.write(conf, "GRID_JOBCACHE_LIST_JOBS_SID=//broken/jobs\nGRID_XML_PLUGINS=\n".getBytes(StandardCharsets.UTF_8));
        try {
            jobcache("efadmin", "trigger.load");
            // The load records the parse failure in the griderrors table instead of failing the
            // trigger.
            assertTrue(jobcache("efadmin", "dump", "table", "griderrors").contains("Malformed GridML"));
            String blocked = jobcache("alice", "list.jobs", "grid", "standin", "cluster", "cluster1");
            // While that error stands, list.jobs answers with it rather than with stale jobs.
            assertTrue(blocked.contains("ef:error") && blocked.contains("Malformed GridML"), blocked);
        } finally {
            // Deleted in finally, so a failed assertion does not leave the broken source in place
            // for other tests.
            Files.delete(conf);
        }
        // A reload without the broken source clears the error.
        jobcache("efadmin", "trigger.load");
        assertFalse(jobcache("alice", "list.jobs", "grid", "standin", "cluster", "cluster1").contains("ef:error"));
    }

    @Test
    void letsOnlyAdminsVersionCleanDumpAndDelete() throws Exception {
        String version = jobcache("efadmin", "version");
        // The version text reports both the version the code requires and the one stored in the
        // database.
        assertTrue(version.contains("Current version (required): 1.0") && version.contains("Stored version (in use): 1.0"), version);
        // bob is not admin, so dump and version are refused.
        assertTrue(jobcache("bob", "dump", "table", "jobs").contains("ef:error"));
        assertTrue(jobcache("bob", "version").contains("ef:error"));

        String id = submit("dave", "true").getAttribute("id");
        // No spoolerUri is given, which is why the dump below uses target nospooler to find the
        // job.
        run(GRID, "dave", "//com.raldanor.grid/jobcache.add.or.update", "jobids", id, "cluster", "cluster1");
        assertTrue(jobcache("efadmin", "dump", "table", "jobs", "target", "nospooler").contains("id(" + id + "), cluster(cluster1)"));
        // clean.jobs removes just this job, selected by id, grid and cluster.
        assertTrue(jobcache("efadmin", "clean.jobs", "jobid", id, "grid", "standin", "cluster", "cluster1").contains("deleted successfully"));
        assertFalse(jobcache("efadmin", "dump", "table", "jobs").contains("id(" + id + ")"));
        // Cleaning with target all empties the table.
        jobcache("efadmin", "clean", "table", "jobs", "target", "all");
        assertTrue(jobcache("efadmin", "dump", "table", "jobs").contains("Job cache is empty"));
        // delete drops the cache tables.
        assertTrue(jobcache("efadmin", "delete").contains("Job cache tables deleted successfully"));
        // After the delete, version still reports a stored version of 1.0.
        assertTrue(jobcache("efadmin", "version").contains("Stored version (in use): 1.0"));
    }
}
