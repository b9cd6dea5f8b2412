/*
 * Exercises the notification services end to end on one shared portal. runIn finds a service of an
 * SDF, fills its request parameters from name/value pairs and runs it as a given user, either as a
 * request or in a scheduled context. It returns the JSON text of the output, which the tests
 * parse. start also writes a jobs SDF whose Java action calls NotificationService directly, so the
 * nested-call path can be checked next to the plain services. All tests share the one database, so
 * each sends its notifications to its own recipients (bob, dave, carol, erin/frank) and reads only
 * their lists.
 */
package com.ef.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.server.Configuration;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The notification scriptlets run through their SDF on embedded Derby, behind the licence check;
 * "admin" passes admin-only, the other users do not.
 */
class NotificationsTest {

    static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        portal.layAdmins("admin");
        // a service calling NotificationService as the job cache and the statistics do
        Path job = Files.createDirectories(portal.getEfRoot().resolve("plugins/jobs/WEBAPP"));
        // Service "done" runs a Java action, not a script. It builds parameters with category
        // SCHEDULER, role USER, user carol and dedupId JobDone_7, and returns the call's result as
        // text/plain. sendsANotificationThroughTheService parses that text as JSON.
        Files.write(job.resolve("jobs.xml"), ("<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"jobs\">"
                + "<ef:spooler ttl=\"-1\"/><ef:service id=\"done\"><ef:action context=\"script\" type=\"java\" result=\"text/plain\">"
                + "com.ef.notifications.service.NotificationService.getInstance(raldanor).executeCreateNotification("
                + "com.ef.notifications.service.NotificationServiceParameters.builder().category(\"SCHEDULER\").role(\"USER\")"
                + ".user(\"carol\").title(\"Job 7 completed\").dedupId(\"JobDone_7\").build()).toString();"
                + "</ef:action></ef:service></ef:agent>").getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /**
     * Runs a service of the SDF as the user, as a request or (scheduled) as a trigger runs it, and
     * returns the text of its output, or the whole result when it holds an error.
     */
    static String runIn(String sdf, String user, boolean scheduled, String uri, String... options) throws Exception {
        // The SDF is located by the absolute path of its file under the EF root plus the service
        // uri; the environment is closed by the try block once the call returns.
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class)
                .getService(portal.getEfRoot().resolve(sdf).toString(), uri);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            // The flag is set on the current context after the environment is made.
            // sendsANotificationThroughTheService shows its effect: with false the nested call of
            // jobs.xml gets a licence error, with true it succeeds.
            ContextUtils.getContext().setScheduledContext(scheduled);
            env.getRequest().setParameter("_uri", uri);
            // Options are read as name/value pairs. For example ("role", "USER", "user", "bob")
            // sets role=USER and user=bob; an odd count throws on the missing value.
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            Node result = portal.locate(RaldaNor.class).execute(uri, env.getRequest());
            // With an error the whole serialized result is returned, so callers can search it for
            // "ef:error" or the licence message; otherwise only the output text comes back, for
            // the JSON parsers.
            return XMLUtils.getFirstElementByTagName(result, "ef:error") != null ? XMLUtils.nodeToString(result)
                    : XMLUtils.getEfOutputText(result);
        }
    }

    /**
     * Plain request (not scheduled) to a service of the notifications plug-in's SDF.
     */
    static String run(String user, String uri, String... options) throws Exception {
        return runIn("plugins/notifications/WEBAPP/notifications.xml", user, false, uri, options);
    }

    @Test
    void createsListsAndMarksNotifications() throws Exception {
        // Creating twice with the same dedupId "disk" gives "created" and then "deduplicated" with
        // the same id. bob's unread list holding one entry shows no second row was made.
        JSONObject created = new JSONObject(run("admin", "//notifications/create", "role", "USER", "user", "bob",
                "title", "Disk full", "dedupId", "disk"));
        assertEquals("created", created.getString("message"));
        String id = created.getString("notificationId");
        JSONObject again = new JSONObject(run("admin", "//notifications/create", "role", "USER", "user", "bob",
                "title", "Disk full", "dedupId", "disk"));
        assertEquals("deduplicated", again.getString("message"));
        assertEquals(id, again.getString("notificationId"));
        // A create with no role or user. bob's unread count of one shows it does not reach him,
        // while admin's list is long enough to fill a limit of 1.
        run("admin", "//notifications/create", "title", "For admins");

        JSONArray unread = new JSONArray(run("bob", "//notifications/unread"));
        assertEquals(1, unread.length());
        assertEquals("Disk full", unread.getJSONObject(0).getString("title"));
        assertEquals(1, new JSONArray(run("admin", "//notifications/unread", "limit", "1")).length());

        // mark.read takes the notification out of bob's unread list and puts it in his read list,
        // with a receipt whose reader is bob.
        run("bob", "//notifications/mark.read", "id", id);
        assertEquals(0, new JSONArray(run("bob", "//notifications/unread")).length());
        JSONArray read = new JSONArray(run("bob", "//notifications/read"));
        assertEquals(id, read.getJSONObject(0).getString("id"));
        assertEquals("bob", read.getJSONObject(0).getJSONArray("readReceipts").getJSONObject(0).getString("reader"));
    }

    @Test
    void cleansOnlyExpiredNotifications() throws Exception {
        String live = new JSONObject(run("admin", "//notifications/create", "user", "dave", "title", "live"))
                .getString("notificationId");
        // The expired notification is written straight through NotificationSystem with the
        // portal's database settings, bypassing the services. Its ttl lies 60 s in the past, and
        // the try block closes the connection before clean runs.
        Notification expired = new Notification("expired");
        expired.setTtl(Timestamp.from(Instant.now().minusSeconds(60)));
        try (NotificationSystem system = new NotificationSystem(Configuration.getDbURL(), Configuration.getDbUserName(),
                Configuration.getDbUserPassword())) {
            system.addNotification(expired);
        }
        // clean reports the ids it deleted and their count: just the expired one, while dave's
        // live notification stays in his unread list.
        JSONObject cleaned = new JSONObject(run("admin", "//notifications/clean"));
        assertEquals(expired.getId(), cleaned.getJSONArray("deletedIds").getString(0));
        assertEquals(1, cleaned.getInt("deletedCount"));
        assertEquals(live, new JSONArray(run("dave", "//notifications/unread")).getJSONObject(0).getString("id"));
    }

    @Test
    void sendsANotificationThroughTheService() throws Exception {
        // the nested service call of a request goes through the licence check
        assertTrue(runIn("plugins/jobs/WEBAPP/jobs.xml", "carol", false, "//jobs/done").contains("RaldaNor License Error"));
        // The same nested call in a scheduled context passes, and carol's unread list then shows
        // the title and SCHEDULER category set by the jobs action.
        JSONObject sent = new JSONObject(runIn("plugins/jobs/WEBAPP/jobs.xml", "carol", true, "//jobs/done"));
        assertEquals("created", sent.getString("message"));
        JSONArray unread = new JSONArray(run("carol", "//notifications/unread"));
        assertEquals("Job 7 completed", unread.getJSONObject(0).getString("title"));
        assertEquals("SCHEDULER", unread.getJSONObject(0).getString("category"));
    }

    @Test
    void refusesAUserWithoutTheRightAcl() throws Exception {
        // erin has no admin rights, so clean returns an error result instead of JSON.
        assertTrue(run("erin", "//notifications/clean").contains("ef:error"));
        // a regular user's notification goes to himself only, whatever role and user he asks for
        run("erin", "//notifications/create", "role", "ADMIN", "user", "frank", "title", "not for frank");
        // The role ADMIN and user frank erin asked for are ignored: frank gets nothing and the
        // notification lands in erin's own unread list.
        assertEquals(0, new JSONArray(run("frank", "//notifications/unread")).length());
        assertEquals("not for frank", new JSONArray(run("erin", "//notifications/unread")).getJSONObject(0).getString("title"));
    }
}
