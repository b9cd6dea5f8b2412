/*
 * Exercises the portal scheduler end to end against one portal started for the whole class: start
 * writes a server.conf, an ACL file and a test SDF, then restarts so they take effect. Tests
 * schedule the SDF's record service through call-service tags, a Java scriptlet and files in the
 * triggers folder. They then watch one output file per trigger id under the runs folder. The
 * helpers run and tags execute a service as a named user, and await polls a probe such as runOf
 * until the expected text shows. Triggers and files stay after each test, so each test uses its
 * own trigger ids.
 */
package com.raldanor.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduler of the portal on its shipped Derby store, behind the licence check: triggers come
 * from {@code <ef:call-service>} output, from {@code raldanor.schedule(...)} and from files in
 * {@code EF_ROOT/triggers}; the trigger tags act for the owner and for "admin" (admin-only).
 */
class ServiceSchedulerTest {

    /**
     * Cron expression that fires at 03:00 on 1 January 2099, so triggers built with it stay
     * scheduled but never run while the tests do.
     */
    static final String FAR = "<ef:cron-expression>0 0 3 1 1 ? 2099</ef:cron-expression>";

    static Portal portal;
    /**
     * Path of the test SDF, handed to the service definition store to look up its services.
     */
    static Path sdf;
    /**
     * Folder under EF_DATA_ROOT where the record service writes one file per trigger id.
     */
    static Path runs;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        runs = Files.createDirectories(Paths.get(System.getProperty("EF_DATA_ROOT"), "runs"));
        Path conf = Files.createDirectories(Paths.get(System.getProperty("EF_CONF_ROOT"), "raldanor"));
        // Files under EF_CONF_ROOT/raldanor are portal configuration; this one and the ACL file
        // below only take effect after the restart at the end of this method.
        write(conf.resolve("server.conf"), "ef.triggers.init.delay=0\n");
        // Defines the ACL admin-only, which allows the actor admin to read and execute; the
        // trigger tags are checked against it, so admin can see and change the triggers of other
        // users.
        write(conf.resolve("authorization.xconf"), "<ef:authorization xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">"
                + "<ef:acl-list><ef:acl id=\"admin-only\"><ef:acl-allow><ef:actor id=\"admin\"><ef:read/><ef:execute/>"
                + "</ef:actor></ef:acl-allow></ef:acl></ef:acl-list></ef:authorization>");
        // record echoes the spooler, group, fire count and system flag of the trigger that runs it
        // into runs/<trigger id>, with the runs path spliced into the shell line and &gt; acting
        // as the redirect. tags echoes its TAGS option so the given tags come back as output and
        // are processed. schedule is a Java scriptlet that schedules record with a simple trigger
        // api in group g and returns its id.
        sdf = write(Files.createDirectories(portal.getEfRoot().resolve("plugins/sched/WEBAPP")).resolve("sched.xml"),
                "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"sched\" authority=\"http\">"
                + "<ef:service id=\"record\"><ef:action result=\"text/plain\">echo \"$EF_SPOOLER $EF_TRIGGER_GROUP"
                + " $EF_TRIGGER_TIMES_FIRED $EF_TRIGGER_IS_SYSTEM\" &gt; " + runs + "/$EF_TRIGGER_ID</ef:action></ef:service>"
                + "<ef:service id=\"tags\"><ef:option id=\"TAGS\"/><ef:action>echo \"$TAGS\"</ef:action></ef:service>"
                + "<ef:service id=\"schedule\"><ef:action context=\"script\" type=\"java\" result=\"text/plain\">"
                + "raldanor.schedule(\"//sched/record\", new java.util.HashMap(), com.raldanor.scheduler.TriggerBuilder"
                + ".newSimpleTrigger().withId(\"api\").withGroup(\"g\").build()).getId();</ef:action></ef:service></ef:agent>");
        // the custom server.conf (no start delay) is read at the next start
        portal.restart();
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /**
     * Returns the written path, so start can keep the SDF's path in sdf.
     */
    static Path write(Path file, String text) throws Exception {
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a service of the test SDF as the user; returns the whole result. */
    static String run(String user, String uri, String... options) throws Exception {
        // Options come as name/value pairs set as request parameters, so an odd count throws
        // ArrayIndexOutOfBoundsException; the environment is closed once the result has been
        // serialized.
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user),
                portal.locate(ServiceDefinitionStore.class).getService(sdf.toString(), uri))) {
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            // The result node is serialized so tests can search it for messages and attributes.
            return XMLUtils.nodeToString(portal.locate(RaldaNor.class).execute(uri, env.getRequest()));
        }
    }

    /** The output of the given tags, post-processed for the user. */
    static String tags(String user, String xml) throws Exception {
        // The tag XML travels as the TAGS option and the tags service echoes it as its output, so
        // the tags are processed for the given user.
        return run(user, "//sched/tags", "TAGS", xml);
    }

    /**
     * Wraps trigger XML in a call-service tag for //sched/record, so the output of tags schedules
     * record with that trigger.
     */
    static String callWith(String trigger) {
        return "<ef:call-service uri=\"//sched/record\">" + trigger + "</ef:call-service>";
    }

    /**
     * Probes at once and then every 200 ms for up to 30 seconds, returning the first non-null
     * value that contains expected; on timeout it fails with the last value seen, which may be
     * null. A probe returning null or "" just keeps the wait going.
     */
    static String await(Callable<String> probe, String expected) throws Exception {
        String value = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            value = probe.call();
            if (value != null && value.contains(expected)) {
                return value;
            }
        }
        throw new AssertionError("no (" + expected + ") in: " + value);
    }

    static String runOf(String id) throws Exception {
        Path run = runs.resolve(id);
        // Null while the trigger has not fired yet, which await treats as not ready.
        return Files.exists(run) ? new String(Files.readAllBytes(run), StandardCharsets.UTF_8) : null;
    }

    @Test
    void callServiceAndTheScriptletEnvironmentScheduleServicesThatRunAsTheirUser() throws Exception {
        // One output schedules two triggers as alice: s repeats at interval 1 with repeat count 2,
        // and c's cron expression fires every second.
        String out = tags("alice", callWith("<ef:trigger id=\"s\" group=\"g\"><ef:repeat-count>2</ef:repeat-count>"
                + "<ef:repeat-interval>1</ef:repeat-interval></ef:trigger>")
                + callWith("<ef:trigger type=\"cron\" id=\"c\" group=\"g\"><ef:cron-expression>* * * * * ?</ef:cron-expression>"
                + "</ef:trigger>"));
        // Each scheduled trigger is reported as group.id.
        assertTrue(out.contains("scheduled with triggers ( g.s )") && out.contains("( g.c )"), out);
        // The file is rewritten at every firing; "g 2 " appears once the fire count reaches 2, and
        // the spooler path shows the run used alice's spooler.
        assertTrue(await(() -> runOf("s"), "g 2 ").contains("spoolers/alice/"));
        // " g " only needs any firing of c.
        assertTrue(await(() -> runOf("c"), " g ").contains("spoolers/alice/"));
        // Deleting c stops it firing every second for the rest of the class.
        tags("alice", "<ef:delete-trigger id=\"c\" group=\"g\"/>");

        // bob runs the scriptlet, whose result is the id of the new trigger as element text, hence
        // ">api<".
        assertTrue(run("bob", "//sched/schedule").contains(">api<"));
        // The api trigger does not repeat, so its first firing, count 1, is awaited; it runs in
        // bob's spooler.
        assertTrue(await(() -> runOf("api"), "g 1 ").contains("spoolers/bob/"));
    }

    @Test
    void aRepeatCountWithoutAnIntervalIsAnInvalidTrigger() throws Exception {
        // The trigger is rejected when its tag is processed, and the message is part of the
        // returned output.
        String out = tags("alice", callWith("<ef:trigger id=\"r\"><ef:repeat-count>2</ef:repeat-count></ef:trigger>"));
        assertTrue(out.contains("Missing (ef:repeat-interval) for a trigger that repeats"), out);
    }

    /**
     * ".3" must mean 300 ms, not 3 ms, so the expected instant ends in 26.300Z.
     */
    @Test
    void aTimeWithOneFractionDigitIsReadAsTenthsOfASecond() throws Exception {
        // as the trigger builder reads ef:start-time and ef:end-time
        assertEquals(Instant.parse("2007-05-01T15:43:26.300Z"), DateFormatter.parseDateAsRFC3339("2007-05-01T15:43:26.3Z").toInstant());
    }

    @Test
    void theTriggerTagsActForTheOwnerAndTheAclOnly() throws Exception {
        // carol owns t; FAR keeps it from firing while the tags are tried on it.
        tags("carol", callWith("<ef:trigger type=\"cron\" id=\"t\" group=\"g\">" + FAR + "</ef:trigger>"));
        String show = "<ef:show-trigger id=\"t\" group=\"g\"/>";
        // list-triggers shows only the caller's own triggers, so dave does not see t.
        assertTrue(tags("carol", "<ef:list-triggers/>").contains("id=\"t\""));
        assertFalse(tags("dave", "<ef:list-triggers/>").contains("id=\"t\""));
        // list-all-triggers gives dave nothing of t, while admin, allowed by admin-only, sees it.
        assertFalse(tags("dave", "<ef:list-all-triggers filter=\"user\"/>").contains("id=\"t\""));
        assertTrue(tags("admin", "<ef:list-all-triggers filter=\"user\"/>").contains("id=\"t\""));
        // Two tags in one output must list t once each: splitting on id="t" gives one part more
        // than there are matches, e.g. a id="t" b id="t" c gives 3 parts, so 2.
        String two = tags("admin", "<ef:list-all-triggers filter=\"user\"/><ef:list-all-triggers filter=\"user\"/>");
        assertEquals(2, two.split("id=\"t\"").length - 1, two);
        // show-trigger answers dave with an authorization message and admin with the owner's user
        // element.
        assertTrue(tags("dave", show).contains("is not authorized"));
        assertTrue(tags("admin", show).contains("<ef:user loginname=\"carol\">carol</ef:user>"));

        // Pause, resume and delete each refuse dave, while carol as owner and admin through the
        // ACL may act; the state shown to carol proves each step.
        assertTrue(tags("dave", "<ef:pause-trigger id=\"t\" group=\"g\"/>").contains("is not authorized"));
        tags("carol", "<ef:pause-trigger id=\"t\" group=\"g\"/>");
        assertTrue(tags("carol", show).contains("<ef:state>PAUSED</ef:state>"));
        assertTrue(tags("dave", "<ef:resume-trigger id=\"t\" group=\"g\"/>").contains("is not authorized"));
        tags("admin", "<ef:resume-trigger id=\"t\" group=\"g\"/>");
        assertTrue(tags("carol", show).contains("<ef:state>NORMAL</ef:state>"));
        assertTrue(tags("dave", "<ef:delete-trigger id=\"t\" group=\"g\"/>").contains("is not authorized"));
        tags("carol", "<ef:delete-trigger id=\"t\" group=\"g\"/>");
        // After deletion the show tag reports g.t as not available.
        assertTrue(tags("carol", show).contains("Trigger (g.t) is not available"));
    }

    @Test
    void filesInTheTriggersFolderAreSystemTriggersAndTheirChangesAreApplied() throws Exception {
        // Both files are call-service tags naming the SDF and user erin, which the scheduler reads
        // from EF_ROOT/triggers; sys is edited and other deleted later.
        Path edited = portal.getEfRoot().resolve("triggers/sys.xml");
        Path deleted = portal.getEfRoot().resolve("triggers/other.xml");
        // Common prefix of both files, ending at the id attribute so each file adds its own id and
        // trigger body.
        String open = "<ef:call-service xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" uri=\"//sched/record\" sdf=\""
                + sdf + "\" user=\"erin\"><ef:trigger type=\"cron\" group=\"g\" id=";
        write(edited, open + "\"sys\"><ef:cron-expression>* * * * * ?</ef:cron-expression></ef:trigger></ef:call-service>");
        write(deleted, open + "\"other\">" + FAR + "</ef:trigger></ef:call-service>");
        // " true" is the system flag written by record, so this waits for sys to have fired as a
        // system trigger.
        String ran = await(() -> runOf("sys"), " true");
        // It runs in erin's spooler, the user named in the file.
        assertTrue(ran.contains("spoolers/erin/"), ran);

        String list = "<ef:list-all-triggers filter=\"system\"/>";
        // filter="system" lists the file triggers; other is there while its file exists.
        assertTrue(tags("admin", list).contains("id=\"other\""));
        // a system trigger is not deleted by a tag, only with its file
        assertTrue(tags("admin", "<ef:delete-trigger id=\"other\" group=\"g\" system=\"true\"/>").contains("Cannot delete"));
        // The new sys body has a description and the far cron, so it stops firing every second
        // once the edit is applied.
        write(edited, open + "\"sys\"><ef:description>edited</ef:description>" + FAR + "</ef:trigger></ef:call-service>");
        Files.delete(deleted);
        // The probe returns "" while other is still listed, so the wait lasts until the deletion
        // is applied and then until the listing shows sys's description "edited".
        await(() -> tags("admin", list).contains("id=\"other\"") ? "" : tags("admin", list), "edited");
    }

    @Test
    void aPersistentTriggerSurvivesARestartOnTheDerbyStore() throws Exception {
        // Opens the scheduler's Derby database with the admin name and password from
        // ServiceSchedulerConfiguration and asks its metadata for QRTZ_TRIGGERS.
        try (Connection db = DriverManager.getConnection(ServiceSchedulerConfiguration.getDataSourceURL(),
                ServiceSchedulerConfiguration.getDataSourceAdminName(), ServiceSchedulerConfiguration.getDataSourceAdminPassword());
                ResultSet tables = db.getMetaData().getTables(null, null, "QRTZ_TRIGGERS", null)) {
            assertTrue(tables.next(), "the first start creates the Quartz tables");
        }
        // Only kept is marked persistent; both use FAR so neither fires.
        tags("frank", callWith("<ef:trigger type=\"cron\" id=\"kept\" group=\"p\" persistent=\"true\">" + FAR + "</ef:trigger>")
                + callWith("<ef:trigger type=\"cron\" id=\"dropped\" group=\"p\">" + FAR + "</ef:trigger>"));
        // Both triggers of group p are listed before the restart, counted by splitting as above.
        assertEquals(2, tags("frank", "<ef:list-triggers/>").split("group=\"p\"").length - 1);
        // The restart keeps only the triggers stored in the database.
        portal.restart();
        String list = tags("frank", "<ef:list-triggers/>");
        assertTrue(list.contains("id=\"kept\"") && list.contains("persistent=\"true\""), list);
        assertFalse(list.contains("id=\"dropped\""), list);
    }
}
