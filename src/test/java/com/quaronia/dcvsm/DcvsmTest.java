package com.quaronia.dcvsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import dcvsm.broker.Broker;
import io.swagger.client.model.Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The delegate and grid services of the dcvsm plug-in run through their SDF actions, behind the
 * licence check, against two broker stand-ins (clusters c1 and c2), as the interactive plug-in
 * calls them.
 */
class DcvsmTest {

    static final String DELEGATE = "plugins/dcvsm/interactive/services/interactive.dcvsm.xml";
    static final String GRID = "plugins/dcvsm/grid/grid.dcvsm.xml";
    static final String SESSIONS = "plugins/sessions/WEBAPP/sessions.xml";
    static final String EF = "xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"";

    static Portal portal;
    static Broker broker;
    static Broker broker2;
    static Server ws01;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        broker = new Broker("portal", "secret");
        broker2 = new Broker("portal", "secret");
        ws01 = broker.addServer("ws01", "10.0.0.1", Map.of("server:Host.Os.Family", "linux", "dcv:max-virtual-sessions", "4"));
        ws01.setMemoryTotalBytes(8000L);
        ws01.setMemoryUsedBytes(3000L);
        broker.addServer("ws02", "10.0.0.2", Map.of("server:Host.Os.Family", "linux")).setState("SERVER_CLOSED");
        broker2.addServer("ws03", "10.0.0.3", Map.of());
        Path conf = Files.createDirectories(portal.getEfRoot().resolveSibling("conf/plugins/dcvsm"));
        StringBuilder clusters = new StringBuilder();
        for (String cluster : new String[] { "c1", "c2" }) {
            String base = (cluster.equals("c1") ? broker : broker2).getBaseUri();
            clusters.append(String.format("%1$s.brokerBaseUri=%2$s%n%1$s.authUrl=%2$s/oauth2/token%n%1$s.clientId=portal%n"
                    + "%1$s.clientPassword=secret%n%1$s.useTLS=false%n", cluster, base));
        }
        Files.writeString(conf.resolve("clusters.props"), clusters);
        Path efconf = portal.getEfRoot().resolve("plugins/dcvsm/conf/dcvsm.efconf");
        Files.writeString(efconf, Files.readString(efconf).replace("IDS=c1", "IDS=c1,c2").replace("ENABLED=false", "ENABLED=true"));
        // interactive session spoolers (and a data spooler)
        String uri = "raldanor.getEnvironment().getProperty(\"EF_SPOOLER_URI\")";
        Files.createDirectories(portal.getEfRoot().resolve(SESSIONS).getParent());
        Files.writeString(portal.getEfRoot().resolve(SESSIONS), "<ef:agent " + EF + " id=\"sessions\">"
                + "<ef:service id=\"create\"><ef:spooler type=\"session\"/><ef:action context=\"script\" type=\"java\" result=\"text/plain\">"
                + "raldanor.getSpooler(" + uri + ").setName(\"desk\"); " + uri + ";</ef:action></ef:service>"
                + "<ef:service id=\"data\"><ef:action context=\"script\" type=\"java\" result=\"text/plain\">"
                + "raldanor.getSpooler(" + uri + ").setName(\"data\"); " + uri + ";</ef:action></ef:service></ef:agent>");
    }

    @AfterAll
    static void stop() throws Exception {
        broker.close();
        broker2.close();
        portal.close();
    }

    /**
     * Runs a service of an SDF of the test EF_ROOT as the user logged in over http, as the session
     * poller does (scheduled).
     */
    static Node run(String sdf, String user, String uri, String... options) throws Exception {
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class).getService(portal.getEfRoot().resolve(sdf).toString(), uri);
        User logged = new User(user);
        logged.bind(User.WEBSERVER_HTTP_AUTHORITY);
        logged.use(User.WEBSERVER_HTTP_AUTHORITY);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(logged, info)) {
            env.getRequest().setParameter("_uri", uri);
            ContextUtils.getContext().setScheduledContext(true);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    /** Runs a delegate service on an interactive session, with its metadata exported. */
    static Node onSession(String user, String service, String session) throws Exception {
        return run(DELEGATE, user, "//interactive.dcvsm/" + service, "EF_EXPORT_SPOOLER_METADATA", session);
    }

    static Node submit(String user, String session, String... options) throws Exception {
        String[] all = { "interactive_sessionUri", session, "interactive_cluster", "c1", "interactive_os", "linux",
                "interactive_delegate_session_mode", "Virtual" };
        for (int i = 0; i < options.length; i += 2) {
            all[List.of(all).indexOf(options[i]) + 1] = options[i + 1];
        }
        return run(DELEGATE, user, "//interactive.dcvsm/submit", all);
    }

    static String text(Node result) throws Exception {
        assertNull(EfUtils.getFirstEFError(result), () -> xml(result));
        return XMLUtils.getEfOutputText(result).trim();
    }

    static String xml(Node result) {
        try {
            return XMLUtils.nodeToString(result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String error(Node result) {
        assertNotNull(EfUtils.getFirstEFError(result), () -> xml(result));
        return xml(result);
    }

    static void success(Node result) {
        assertNotNull(XMLUtils.getFirstElementByTagName(result, "ef:success"), () -> xml(result));
    }

    static String metadata(String spooler, String key) {
        return portal.locate(SpoolerRepository.class).getSpooler(spooler).getMetadata(key).getValue();
    }

    /** The EF status of the delegate session in the session list of the cluster, as the user sees it. */
    static String status(String user, String cluster, String id) throws Exception {
        NodeList sessions = run(DELEGATE, user, "//interactive.dcvsm/list.sessions", "cluster", cluster)
                .getOwnerDocument().getElementsByTagName("ia:delegate-session");
        for (int i = 0; i < sessions.getLength(); i++) {
            Element session = (Element) sessions.item(i);
            if (id.equals(session.getAttribute("id"))) {
                return ((Element) session.getElementsByTagName("ia:status").item(0)).getAttribute("ef");
            }
        }
        return null;
    }

    @Test
    void runsADelegateSessionOnTheBroker() throws Exception {
        String session = text(run(SESSIONS, "alice", "//sessions/create"));
        success(submit("alice", session));
        String id = metadata(session, "INTERACTIVE_SESSION_DELEGATESESSIONID");
        assertEquals("desk", broker.getSession(id).getName());
        assertEquals("CREATING", metadata(session, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));

        // the status follows the broker's state: CREATING, then READY
        assertEquals("Starting", status("alice", "c1", id));
        assertEquals("Running", status("alice", "c1", id));
        assertEquals("READY", metadata(session, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));
        assertEquals("ws01", metadata(session, "INTERACTIVE_SESSION_EXECUTION_HOST"));
        assertTrue(text(onSession("alice", "log.data", session)).contains(": READY"));
        assertTrue(xml(onSession("alice", "get.connection.token", session)).matches("(?s).*authToken\">[-0-9a-f]{36}<.*"));

        // a guest is refused a token until the session is shared with him
        SpoolerRepository spoolers = portal.locate(SpoolerRepository.class);
        Spooler spooler = spoolers.getSpooler(session);
        spooler.setGroupGuests("interactive-viewers", Map.of("bob", "Bob"));
        spoolers.update(spooler);
        assertTrue(error(onSession("bob", "get.connection.token", session)).contains("for remote session " + id + " and user : bob"));
        success(onSession("alice", "on.session.share", session));
        assertTrue(xml(onSession("bob", "get.connection.token", session)).matches("(?s).*authToken\">[-0-9a-f]{36}<.*"));

        success(onSession("alice", "retrieve.screenshot", session));
        Path screenshot = spoolers.getSpooler(session).getWorkingDirectory().toPath().resolve("interactive-data/screenshot.png");
        assertEquals("PNG", new String(Files.readAllBytes(screenshot), 1, 3));

        success(onSession("alice", "close", session));
        assertEquals("DELETED", broker.getSession(id).getState());
        assertEquals("Closed", status("alice", "c1", id));
    }

    @Test
    void reportsBrokerErrorsAsEfErrors() throws Exception {
        String session = text(run(SESSIONS, "carol", "//sessions/create"));
        assertTrue(error(submit("carol", session, "interactive_os", "windows")).contains("No server meets the requirements"));
        assertTrue(error(submit("carol", session, "interactive_delegate_session_mode", "")).contains("malformed request"));
        assertTrue(error(submit("carol", session, "interactive_cluster", "c9")).contains("client for cluster (c9)"));

        success(submit("carol", session));
        broker.setVersion("2020.2");
        try {
            assertTrue(error(onSession("carol", "retrieve.screenshot", session)).contains("not supported. Protocol version: 2020.2"));
        } finally {
            broker.setVersion("2021.0");
        }
        success(onSession("carol", "close", session));
        assertTrue(error(onSession("carol", "close", session)).contains("Not a live session of carol"));
    }

    @Test
    void recoversAnOrphanSessionOnce() throws Exception {
        // a broker session whose spooler is no interactive session
        String data = text(run(SESSIONS, "dave", "//sessions/data"));
        success(submit("dave", data, "interactive_cluster", "c2", "interactive_os", ""));
        String id = metadata(data, "INTERACTIVE_SESSION_DELEGATESESSIONID");
        assertEquals("Starting", status("dave", "c2", id));
        assertEquals("Running", status("dave", "c2", id));
        assertEquals("Running", status("dave", "c2", id));

        List<Spooler> recovered = portal.locate(SpoolerRepository.class).getAllSpoolers().stream()
                .filter(s -> s.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID") != null
                        && id.equals(s.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID").getValue())
                        && "session".equals(s.getType()))
                .collect(Collectors.toList());
        assertEquals(1, recovered.size());
        assertEquals("[Recovered] data", recovered.get(0).getName());
        assertEquals("dave", recovered.get(0).getOwnerName());
    }

    @Test
    void listsTheBrokerServersAsGridHosts() throws Exception {
        assertEquals("c1", text(run(GRID, "admin", "//grid.dcvsm/first.cluster.id")));
        assertTrue(xml(run(GRID, "admin", "//grid.dcvsm/list.clusters")).contains("id=\"c2\""));

        Element hosts = (Element) run(GRID, "admin", "//grid.dcvsm/list.hosts").getOwnerDocument()
                .getElementsByTagName("grid:host-list").item(0);
        NodeList host = hosts.getElementsByTagName("grid:host");
        assertEquals(2, host.getLength());
        Element first = (Element) host.item(0);
        assertEquals("ws01_" + ws01.getId(), first.getAttribute("name"));
        assertEquals("4", first.getElementsByTagName("grid:interactive-max-virtual-sessions").item(0).getTextContent());
        Element memory = (Element) first.getElementsByTagName("grid:resource").item(0);
        assertEquals("mem 8000.00 5000.00", memory.getAttribute("name") + " " + memory.getAttribute("max") + " " + memory.getAttribute("value"));
        assertEquals("closed", ((Element) ((Element) host.item(1)).getElementsByTagName("grid:status").item(0)).getAttribute("ef"));

        assertEquals(1, run(GRID, "admin", "//grid.dcvsm/host.info", "host", "ws01_" + ws01.getId())
                .getOwnerDocument().getElementsByTagName("grid:host").getLength());
        assertTrue(error(run(GRID, "admin", "//grid.dcvsm/host.info", "host", "ws01")).contains("Error during retrieval of host info"));
        Server underscored = broker2.addServer("ws_04", "10.0.0.4", Map.of());
        underscored.setState("SERVER_CLOSED");
        assertEquals(1, run(GRID, "admin", "//grid.dcvsm/host.info", "cluster_id", "c2", "host", "ws_04_" + underscored.getId())
                .getOwnerDocument().getElementsByTagName("grid:host").getLength());
        assertTrue(xml(run(GRID, "admin", "//grid.dcvsm/list.hosts.charts", "cluster_id", "c2")).contains("grid.list.hosts.chart.xsl"));
    }
}
