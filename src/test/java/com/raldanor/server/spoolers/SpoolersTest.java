package com.raldanor.server.spoolers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.messagebus.Message;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.messagebus.MessageReceiver;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.sessions.HttpSessionChangeMessage;
import com.raldanor.test.Portal;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Spoolers behind the licence check: kept over a restart by the map store of hazelcast.xml,
 * reaped, destroyed after a run with ttl 0, changed and listed by the spooler tags, and downloaded
 * over /download by the local and the remote download manager (also after an upload to /upload).
 */
class SpoolersTest {

    static final String SDF = "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"spools\">"
            + "<ef:service id=\"keep\"><ef:spooler ttl=\"1d\"/><ef:action result=\"text/plain\">echo 'hello world' &gt; out.txt</ef:action></ef:service>"
            + "<ef:service id=\"brief\"><ef:spooler ttl=\"1s\"/><ef:action result=\"text/plain\">echo x &gt; out.txt</ef:action></ef:service>"
            + "<ef:service id=\"once\"><ef:spooler ttl=\"0\"/><ef:action result=\"text/plain\">pwd</ef:action></ef:service>"
            + "<ef:service id=\"tags\"><ef:spooler ttl=\"-1\"/><ef:option id=\"TAGS\"/><ef:action>echo \"$TAGS\"</ef:action></ef:service>"
            + "</ef:agent>";
    static final String MAPPED = "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"mapped\">"
            + "<ef:service id=\"run\"><ef:spooler ttl=\"1d\" agent=\"/agents/${EF_USER}\"/><ef:action result=\"text/plain\">pwd</ef:action>"
            + "</ef:service></ef:agent>";

    static Portal portal;
    static Path sdf;
    static Path conf;
    static String spoolerUri;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        Path dir = Files.createDirectories(portal.getEfRoot().resolve("plugins/spools/WEBAPP"));
        sdf = Files.write(dir.resolve("spools.xml"), SDF.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("mapped.xml"), MAPPED.getBytes(StandardCharsets.UTF_8));
        conf = Files.createDirectories(Paths.get(System.getProperty("EF_CONF_ROOT"), "raldanor")).resolve("server.conf");
        Files.write(conf, ("ef.download.manager=local\nef.download.stream.sleep.time=1\n"
                + "ef.download.stream.inactivity.timeout=1\n").getBytes(StandardCharsets.UTF_8));
        while (!"local".equals(Utils.getProperty("ef.download.manager"))) { // read again within seconds
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        Files.delete(conf);
        portal.close();
    }

    /** Runs a service of the test SDF (or the fm SDF for a URI of it) as the user; returns its output. */
    static String run(String user, String uri, String... options) throws Exception {
        String file = uri.startsWith("//spools/") ? sdf.toString()
                : uri.startsWith("//mapped/") ? sdf.resolveSibling("mapped.xml").toString()
                : portal.getEfRoot().resolve("plugins/fm/WEBAPP/lib/xml/com.raldanor.fm.xml").toString();
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user),
                portal.locate(ServiceDefinitionStore.class).getService(file, uri))) {
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            String output = XMLUtils.nodeToString(portal.locate(RaldaNor.class).execute(uri, env.getRequest()));
            spoolerUri = (String) env.getRequest().getAttribute("EF_SPOOLER_URI");
            return output;
        }
    }

    static String tags(String user, String tags) throws Exception {
        return run(user, "//spools/tags", "TAGS", tags);
    }

    static Spooler spooler(String uri) {
        return portal.locate(SpoolerRepository.class).getSpooler(uri);
    }

    static Path dir(String uri) {
        return Paths.get(uri.substring("spooler://".length()));
    }

    @Test
    void aSpoolerOfADayOutlivesARestartAndAnExpiredOneIsReaped() throws Exception {
        run("ann", "//spools/keep");
        String kept = spoolerUri;
        run("ann", "//spools/brief");
        String brief = spoolerUri;
        while (spooler(brief).canLive()) {
            Thread.sleep(100);
        }

        tags("ann", "<ef:metadata key=\"" + kept + "\" action=\"clear\" attribute=\"" + Spooler.METADATA_SPOOLER_PROJECT + "\"/>");
        assertNull(spooler(kept).getMetadata(Spooler.METADATA_SPOOLER_PROJECT));

        portal.restart();
        assertEquals("ann", spooler(kept).getOwnerName());
        assertEquals("Default", spooler(kept).getMetadata(Spooler.METADATA_SPOOLER_PROJECT).getValue()); // set at start
        for (int i = 0; i < 100 && (spooler(brief) != null || Files.exists(dir(brief))); i++) {
            Thread.sleep(100); // the reaper's first pass runs at start
        }
        assertNull(spooler(brief));
        assertFalse(Files.exists(dir(brief)));
        assertTrue(Files.exists(dir(kept).resolve("out.txt")));
    }

    @Test
    void theAgentPathOfASpoolerIsExpandedForItsOwner() throws Exception {
        run("ann", "//mapped/run");
        String agentPath = ((SpoolerImpl) spooler(spoolerUri)).getAgentAbstractPath().getPath();
        assertEquals(Paths.get("/agents/ann/ann").resolve(dir(spoolerUri).getFileName()).toString(), agentPath);
    }

    @Test
    void aSpoolerOfTtlZeroIsRemovedAfterItsRun() throws Exception {
        String output = run("ann", "//spools/once");
        assertTrue(output.contains(dir(spoolerUri) + "\n"), output); // the run's working folder
        assertNull(spooler(spoolerUri));
        assertFalse(Files.exists(dir(spoolerUri)));
    }

    @Test
    void theSpoolerTagsActOnTheSpoolersOfTheUser() throws Exception {
        run("ann", "//spools/keep");
        String a = spoolerUri;
        run("ann", "//spools/keep");
        String b = spoolerUri;
        run("bob", "//spools/keep");
        String c = spoolerUri;

        tags("ann", "<ef:metadata key=\"" + a + "\" action=\"add\" attribute=\"X\">y</ef:metadata>"
                + "<ef:spooler-info uri=\"" + a + "\" info=\"first\"/><ef:rename-spooler uri=\"" + b + "\" name=\"second\"/>"
                + "<ef:reset-spooler uri=\"" + a + "\"><ef:expiration-time>forever</ef:expiration-time></ef:reset-spooler>"
                + "<ef:spooler-set-guests uri=\"" + b + "\"><ef:guest>bob</ef:guest></ef:spooler-set-guests>");
        assertEquals("y", spooler(a).getMetadata("X").getValue());
        assertEquals("first", spooler(a).getName());
        assertEquals("second", spooler(b).getName());
        assertTrue(spooler(a).livesForever());

        String all = tags("ann", "<ef:list-spoolers/>");
        assertTrue(all.contains(a) && all.contains(b) && !all.contains(c), all);
        all = tags("ann", "<ef:list-all-spoolers expanded=\"false\"/>");
        assertTrue(all.contains(a) && all.contains(b) && !all.contains(c), all);
        String twice = tags("ann", "<ef:list-all-spoolers expanded=\"false\"/><ef:list-all-spoolers expanded=\"false\"/>");
        assertEquals(3, twice.split("<ef:list-spoolers ").length, twice);
        String selected = tags("ann", "<ef:list-spoolers query=\"metadata.X='y'\"/>");
        assertTrue(selected.contains(a) && !selected.contains(b), selected);
        String ofBob = tags("bob", "<ef:list-spoolers/>");
        assertTrue(ofBob.contains(b) && ofBob.contains(c) && !ofBob.contains(a), ofBob);
        String shown = tags("ann", "<ef:show-spooler uri=\"" + a + "\"/>");
        assertTrue(shown.contains("out.txt"), shown);

        tags("bob", "<ef:destroy-spooler uri=\"" + a + "\"/>");
        assertNotNull(spooler(a));
        tags("ann", "<ef:destroy-spooler uri=\"" + a + "\"/>");
        assertNull(spooler(a));
        assertFalse(Files.exists(dir(a)));
    }

    @Test
    void theOwnerDownloadsAFileLocallyOrRemotelyAndNoOneElse() throws Exception {
        run("ann", "//spools/keep");
        String uri = spoolerUri;
        tags("ann", "<ef:spooler-set-guests uri=\"" + uri + "\"><ef:guest>bob</ef:guest></ef:spooler-set-guests>");
        AtomicReference<HttpSession> session = new AtomicReference<HttpSession>();
        portal.locate(MessageBus.class).registerReceiver(HttpSessionChangeMessage.class, new MessageReceiver() {
            @Override
            public void receive(Message message) {
                session.compareAndSet(null, ((HttpSessionChangeMessage) message).getSession());
            }
        });
        String query = "spooler=" + URLEncoder.encode(uri, "UTF-8") + "&file=out.txt";

        assertEquals(403, download(null, query).statusCode()); // a new session has no user
        String cookie = "JSESSIONID=" + session.get().getId();
        session.get().setAttribute("user", bound("bob")); // a guest
        assertEquals(403, download(cookie, query).statusCode());
        assertEquals(403, download(cookie, query + "&_efdm=remote").statusCode());

        session.get().setAttribute("user", bound("ann"));
        assertEquals("hello world\n", download(cookie, query).body());
        assertEquals("hello world\n", download(cookie, query + "&_efdm=remote").body());
        assertEquals("hello world\n", download(cookie, "/download" + dir(uri) + "/out.txt", "?_efdm=local").body());
        assertEquals(403, download(cookie, query.replace("out.txt", "../keep/out.txt")).statusCode());
        assertEquals(403, download(cookie, query.replace("out.txt", "../keep/out.txt") + "&_efdm=remote").statusCode());
        assertEquals("world\n", download(cookie, query + "&streaming=true&offset=-6").body());
        assertEquals("world\n", download(cookie, query + "&streaming=true&offset=7&_efdm=remote").body());

        // a file posted to /upload without a service goes into a new spooler of the user
        HttpResponse<String> upload = portal.send(HttpRequest.newBuilder(portal.uri("/upload")).header("Cookie", cookie)
                .header("Content-Type", "multipart/form-data; boundary=xyz").POST(HttpRequest.BodyPublishers.ofString(
                        "--xyz\r\nContent-Disposition: form-data; name=\"f\"; filename=\"up.txt\"\r\n\r\nup\r\n--xyz--\r\n")));
        String uploaded = upload.body().replaceAll("(?s).*EF_REUSE_SPOOLER=(\\S+).*", "$1");
        assertEquals("up", download(cookie, "spooler=" + URLEncoder.encode(uploaded, "UTF-8") + "&file=up.txt&_efdm=remote").body());
    }

    @Test
    void theFmPlugInGivesAnRfbOptionItsPlaceInASpoolerOfTheUser() throws Exception {
        String vroot = run("ann", "//com.raldanor.fm/rfb.vroot", "vrootUri", "file:///data");
        assertTrue(vroot.contains("<ef:vroot id=\"file:///data\" spooler=\"" + spoolerUri + "\"/>"), vroot);
        assertTrue(spooler(spoolerUri).isHidden());
    }

    static User bound(String name) {
        User user = new User(name);
        user.bind("http");
        return user;
    }

    static HttpResponse<String> download(String cookie, String query) throws Exception {
        return download(cookie, "/download", "?" + query);
    }

    static HttpResponse<String> download(String cookie, String path, String query) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(portal.uri(path.replace(" ", "%20") + query));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return portal.send(request);
    }
}
