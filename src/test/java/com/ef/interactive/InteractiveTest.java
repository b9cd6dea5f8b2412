/*
 * Follows interactive sessions from creation to close through the interactive plug-in's services
 * on the grid plug-in laid into the test EF root. start writes a starting hook and a closing hook,
 * plus a test.efconf that sets standin and cluster1 as defaults and points to the hooks; stop
 * removes that efconf. call runs a service as a user bound to the HTTP authority, in a scheduled
 * context or not; interactive and create wrap it, and session builds a spooler with a chosen
 * status. spooler, metadata and data always refresh from the repository, because the status
 * trigger changes spoolers on a scheduler thread. await polls for files, and update fires the
 * interactive.update trigger until a status is reached.
 */
package com.ef.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import dcvsm.broker.Broker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Interactive sessions through the interactive plug-in's SDF services, behind the licence check,
 * on the stand-in grid plug-in (stubs/plugins: its scheduler and the "standin" job manager). The
 * services run as a trigger runs them, so that the services they call run through
 * RaldaNor.execute too; the status engine runs from its system trigger, fired by the scheduler.
 */
class InteractiveTest {

    static final String INTERACTIVE = "plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml";
    static final String SESSIONS = "plugins/interactive/lib/xml/interactive.session.services.xml";

    static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        // The configuration text sets a trigger init delay of zero.
        portal = Portal.start("ef.triggers.init.delay=0\n");
        portal.layStubPlugins();
        // hooks that leave their mark in the session
        Path conf = Files.createDirectories(portal.getEfRoot().resolveSibling("conf/plugins/interactive"));
        // Each hook appends its own name to hooks.log in the session's interactive-data directory,
        // so the log shows which hooks ran and in what order: "starting\n", then
        // "starting\nclosing\n".
        for (String hook : new String[] { "starting", "closing" }) {
            Files.writeString(conf.resolve(hook + ".hook"), "#!/bin/sh\necho " + hook
                    + " >> \"$INTERACTIVE_SESSION_DIR/interactive-data/hooks.log\"\n");
            // The hooks run as programs, so they must be executable.
            Files.setPosixFilePermissions(conf.resolve(hook + ".hook"), PosixFilePermissions.fromString("rwxr-xr-x"));
        }
        // These defaults let session.create run without naming a job manager or cluster.
        Files.writeString(conf.resolve("test.efconf"), "INTERACTIVE_DEFAULT_JOBMANAGER=standin\nINTERACTIVE_DEFAULT_CLUSTER=cluster1\n"
                + "INTERACTIVE_SESSION_STARTING_HOOK=" + conf.resolve("starting.hook") + "\n"
                + "INTERACTIVE_SESSION_CLOSING_HOOK=" + conf.resolve("closing.hook") + "\n");
    }

    @AfterAll
    static void stop() throws Exception {
        // The efconf is removed before the portal closes.
        Files.delete(portal.getEfRoot().resolveSibling("conf/plugins/interactive/test.efconf"));
        portal.close();
    }

    /**
     * Runs a service of the test EF_ROOT as the user logged in over http, in a scheduled context
     * (as a trigger runs it) or not.
     */
    static Node call(boolean scheduled, String sdf, String user, String uri, String... options) throws Exception {
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class).getService(portal.getEfRoot().resolve(sdf).toString(), uri);
        User logged = new User(user);
        // Binding and using the HTTP authority makes the user look logged in over http.
        logged.bind(User.WEBSERVER_HTTP_AUTHORITY);
        logged.use(User.WEBSERVER_HTTP_AUTHORITY);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(logged, info)) {
            ContextUtils.getContext().setScheduledContext(scheduled);
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    static String interactive(String user, String service, String... options) throws Exception {
        return XMLUtils.nodeToString(call(true, INTERACTIVE, user, "//com.raldanor.interactive/" + service, options));
    }

    /** Creates and submits a session: its spooler uri. */
    static String create(String user, String... options) throws Exception {
        String created = interactive(user, "session.create", options);
        // Extracts the uri attribute of an ef:spooler. (?s) lets . span lines, and the greedy
        // leading .* picks the last ef:spooler in the output. Without one, replaceFirst leaves the
        // whole text unchanged.
        return created.replaceFirst("(?s).*<ef:spooler[^>]* uri=\"([^\"]*)\".*", "$1");
    }

    /** A session spooler of the user, of a grid session with that status. */
    static String session(String user, String status) throws Exception {
        // Creates the spooler through the sessions SDF. This helper submits no job, so the type
        // and status set next are all the metadata the tests rely on.
        String created = XMLUtils.nodeToString(call(true, SESSIONS, user, "//interactive.session.services/create.session"));
        String uri = created.replaceFirst("(?s).*<ef:spooler[^>]* uri=\"([^\"]*)\".*", "$1");
        Spooler spooler = spooler(uri);
        spooler.setMetadata("INTERACTIVE_SESSION_TYPE", "Grid");
        spooler.setMetadata("INTERACTIVE_SESSION_STATUS", status);
        // Stored so that later refreshes, and the trigger, see the new metadata.
        portal.locate(SpoolerRepository.class).update(spooler);
        return uri;
    }

    /** The spooler as it is now: the trigger changes it on a thread of the scheduler. */
    static Spooler spooler(String uri) {
        Spooler spooler = portal.locate(SpoolerRepository.class).getSpooler(uri);
        // Refreshed because the copy held by the repository may predate the trigger's last change.
        spooler.refresh();
        return spooler;
    }

    static String metadata(String uri, String key) {
        Spooler.Metadata metadata = spooler(uri).getMetadata(key);
        // null when the spooler has no such key.
        return metadata == null ? null : metadata.getValue();
    }

    static Path data(String uri) {
        return spooler(uri).getWorkingDirectory().toPath().resolve("interactive-data");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 100 ms, about ten seconds; the assertion checks once more
        // after the last wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Fires the trigger of the status engine until the session has the status. */
    static void update(String uri, String status) throws Exception {
        // At most 20 firings, stopping as soon as the status matches; each firing lets the engine
        // move the session one or more steps.
        for (int i = 0; i < 20 && !status.equals(metadata(uri, "INTERACTIVE_SESSION_STATUS")); i++) {
            portal.fireSystemTrigger("interactive.update");
        }
        assertEquals(status, metadata(uri, "INTERACTIVE_SESSION_STATUS"));
    }

    @Test
    void followsAGridSessionFromItsJobToItsEnd() throws Exception {
        // desk's job sleeps, so it keeps running; quick's job ends at once.
        String desk = create("alice", "name", "desk", "remote", "vnc", "command", "sleep 60");
        String quick = create("alice", "name", "quick", "remote", "vnc", "command", "true");
        // Right after creation, before any trigger, the status is Pending and the job id is
        // numeric.
        assertEquals("Pending", metadata(desk, "INTERACTIVE_SESSION_STATUS"));
        assertTrue(metadata(desk, "INTERACTIVE_SESSION_JOBID").matches("\\d+"));
        assertEquals("true", metadata(desk, "INTERACTIVE_SESSION_SHAREABLE"));

        // the job runs, its desktop is not ready yet: Starting; then ready: Running, after the starting hook
        Path ready = data(desk).resolve("session.ready");
        // The job writes session.ready when its desktop is up. Deleting the file makes the next
        // update see a running job that is not ready (Starting); recreating it gives Running.
        await(() -> Files.exists(ready));
        Files.delete(ready);
        update(desk, "Starting");
        Files.createFile(ready);
        update(desk, "Running");
        // The job runs on this machine, so the execution host is the local hostname.
        assertEquals(new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim(),
                metadata(desk, "INTERACTIVE_SESSION_EXECUTION_HOST"));
        // The starting hook has run once, on the way to Running.
        assertEquals("starting\n", Files.readString(data(desk).resolve("hooks.log")));
        assertTrue(interactive("alice", "session.log", "sessionUri", desk).contains("Desktop started on"));

        // a session whose job ends is Closed, as is a closed one once its job is killed; the cleanup
        // and the closing hook run, and the spooler gets the closed TTL
        update(quick, "Closed");
        // Closing a session asks for its job to be killed; the session stays Closing until the
        // engine sees the job gone.
        assertTrue(interactive("alice", "close.sessions", "sessionUris", desk).contains("ef:success"));
        assertEquals("Closing", metadata(desk, "INTERACTIVE_SESSION_STATUS"));
        update(desk, "Closed");
        // The closing hook runs only after the starting hook, and the cleanup removes
        // session.ready.
        assertEquals("starting\nclosing\n", Files.readString(data(desk).resolve("hooks.log")));
        assertFalse(Files.exists(ready));
        // The closed TTL means the spooler no longer lives forever.
        assertFalse(spooler(desk).livesForever());

        // Each status change is audited in raldanor.log under EF_LOGDIR.
        String audit = Files.readString(Paths.get(System.getProperty("EF_LOGDIR"), "raldanor.log"));
        for (String event : new String[] { "created", "submitted", "is Starting", "is Running", "is Closing", "is Closed" }) {
            // Pattern.quote keeps the spooler URI literal; the host in the parentheses may be any
            // text without a ')'.
            assertTrue(Pattern.compile(Pattern.quote("session (" + desk + ") of (alice), Grid session on (") + "[^)]*\\), " + event).matcher(audit).find(), event);
        }
    }

    @Test
    void followsADelegateSessionOnItsBroker() throws Exception {
        // The broker is closed by try-with-resources even when an assertion fails; its client id
        // and secret match the ones written below.
        try (Broker broker = new Broker("portal", "secret")) {
            // One Linux server is registered for the broker to place the session on.
            broker.addServer("ws01", "127.0.0.1", Map.of("server:Host.Os.Family", "linux"));
            // Cluster c1 points at the broker's base URI and token URL, with TLS off. %1$s reuses
            // the one URI, and %n ends each line.
            Files.writeString(Files.createDirectories(portal.getEfRoot().resolveSibling("conf/plugins/dcvsm")).resolve("clusters.props"),
                    String.format("c1.brokerBaseUri=%1$s%nc1.authUrl=%1$s/oauth2/token%nc1.clientId=portal%nc1.clientPassword=secret%n"
                            + "c1.useTLS=false%n", broker.getBaseUri()));
            String session = create("dave", "name", "viz", "delegate", "dcvsm", "cluster", "c1", "remote", "dcv2sm",
                    "delegate_session_mode", "Virtual");
            // The broker holds a session named viz under the id kept in the spooler's metadata.
            assertEquals("viz", broker.getSession(metadata(session, "INTERACTIVE_SESSION_DELEGATESESSIONID")).getName());
            update(session, "Starting");
            update(session, "Running");
            assertEquals("starting\n", Files.readString(data(session).resolve("hooks.log")));
            interactive("dave", "close.sessions", "sessionUris", session);
            update(session, "Closed");
            assertEquals("starting\nclosing\n", Files.readString(data(session).resolve("hooks.log")));
        }
    }

    @Test
    void givesADcv2SessionATokenAndItsConnectionFile() throws Exception {
        // Created without a remote option, yet the session still gets an auth token.
        String session = create("bob", "name", "cad", "command", "sleep 60");
        String token = metadata(session, "INTERACTIVE_SESSION_DCV2_AUTH_TOKEN");
        // 36 characters of hex digits and hyphens, the text form of a UUID.
        assertTrue(token.matches("[-0-9a-f]{36}"), token);
        // the connection file its desktop (the stand-in job) writes
        await(() -> Files.exists(data(session).resolve("session.ready")));
        // session.connect.file outputs the path of the connection file; the regex takes the text
        // of ef:output, and the file is then read.
        String file = Files.readString(Paths.get(interactive("bob", "session.connect.file", "sessionUri", session)
                .replaceFirst("(?s).*>([^<]*)</ef:output>.*", "$1")));
        // The session id in the file is the name of the spooler's working directory.
        assertTrue(file.contains("\nport=8443\nsessionid=" + spooler(session).getWorkingDirectory().getName() + "\nauthtoken=" + token + "\n"), file);
        // generate.dcv2file builds its [connect] section only from the parameters given.
        String dcv = interactive("bob", "generate.dcv2file", "basename", "cad", "remote_address", "ws01", "remote_port", "8443",
                "remote_authToken", token, "remote_remoteSessionId", "cad");
        assertTrue(dcv.contains("[connect]\nhost=ws01\nport=8443\nsessionid=cad\nauthtoken=" + token + "\n"), dcv);

        // renewed credentials: a new token, handed to the session's desktop
        interactive("bob", "update.session.credentials", "sessionUri", session);
        String renewed = metadata(session, "INTERACTIVE_SESSION_DCV2_AUTH_TOKEN");
        assertNotEquals(token, renewed);
        assertTrue(Files.readString(data(session).resolve(".credentials.dcv2")).contains("interactive_remote_dcv2_auth_token=" + renewed));
        // Closed so that its sleeping job does not run on.
        interactive("bob", "close.sessions", "sessionUris", session);
    }

    @Test
    void setsTheTtlOfEndedSessionsOnly() throws Exception {
        String closed = session("carol", "Closed");
        String running = session("carol", "Running");
        String name = spooler(closed).getWorkingDirectory().getName();
        // Sessions are named by the names of their spooler directories, comma-separated; "nowhere"
        // matches no session.
        String json = interactive("efadmin", "delete.sessions", "sessions", name + "," + spooler(running).getWorkingDirectory().getName() + ",nowhere");
        // The closed session succeeds, the running one is skipped, and "nowhere" becomes an error,
        // so the overall status is completed_with_errors.
        assertTrue(json.matches("(?s).*\"succeeded\" : \\[ \\{\\s*\"uri\" : \"" + closed + "\".*\"skipped\" : \\[ \\{\\s*\"uri\" : \"" + running
                + "\".*\"uri\" : \"nowhere\".*\"status\" : \"completed_with_errors\".*"), json);
        // Only the ended session gets a TTL.
        assertFalse(spooler(closed).livesForever());
        assertTrue(spooler(running).livesForever());

        // Tomorrow in dd-MM-yyyy; 86,400,000 ms is one day.
        String tomorrow = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + 86400000L));
        // With a date and force true, the delete is time-based and takes in the running session as
        // well.
        json = interactive("efadmin", "delete.sessions", "date", tomorrow, "force", "true");
        assertTrue(json.contains("\"mode\" : \"time-based\"") && json.contains("\"uri\" : \"" + running + "\""), json);
        assertFalse(spooler(running).livesForever());
        // carol is not admin, so the date-based delete is refused.
        assertTrue(interactive("carol", "delete.sessions", "date", tomorrow).contains("ef:error"));
    }

    @Test
    void createsSessionsOnTheLicensedPathOutsideTheScheduler() throws Exception {
        // With the scheduled flag off, session.create ends in the licence check.
        String created = XMLUtils.nodeToString(call(false, INTERACTIVE, "erin", "//com.raldanor.interactive/session.create", "command", "true"));
        assertTrue(created.contains("No licence behind the check"), created);
    }
}
