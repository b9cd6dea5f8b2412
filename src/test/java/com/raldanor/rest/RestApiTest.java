/*
 * Tests the REST layer at two levels, against a portal started once for the whole class. Over HTTP
 * it checks that a call without a valid bearer token, or without a licence, is refused with 401,
 * while the OpenAPI document is still served. In process, rest fills the context the way the
 * filter and servlet would, then calls a resource method directly; json renders the returned
 * Response as its status plus the entity serialized by Jackson. run executes a service from an SDF
 * under the test root to create the grid jobs and sessions that later calls query.
 */
package com.raldanor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.TokenAllocationTable;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.ServiceLocator;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.grid.GridService;
import com.raldanor.rest.monitor.MonitorService;
import com.raldanor.rest.system.ServiceItem;
import com.raldanor.rest.system.ServiceParam;
import com.raldanor.rest.system.ServiceRequest;
import com.raldanor.rest.system.SystemService;
import com.raldanor.rest.vdi.ConnectionType;
import com.raldanor.rest.vdi.VdiService;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.authorization.eftoken.Token;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.server.webservices.ActiveSessions;
import com.raldanor.server.webservices.EFServiceSubmit;
import com.raldanor.server.webservices.WSHttpServletRequestWrapper;
import com.raldanor.test.Portal;
import com.raldanor.test.RefusingLicenseManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.ws.rs.core.Response;
import javax.xml.rpc.holders.StringHolder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The REST API. Over HTTP a call ends in RestFilter's checks (token, licence) and the OpenAPI
 * document is served. Behind the check the resources are called as RestServlet dispatches them,
 * with the request, user and response RestFilter puts in the context, the services they call
 * running through RaldaNor.execute (in a scheduled context) on test SDFs, the stand-in grid
 * plug-in and the stand-in interactive job manager of stubs/plugins; the entities they answer with
 * are written as JSON by Jackson as the servlet's provider does.
 */
class RestApiTest {

    /**
     * Test SDF: echo writes its WHO option to out.txt and prints an XML said element, which the
     * submit test finds in the output JSON. secret is hidden, so it is left out of the services
     * list but can still be fetched by its URI.
     */
    static final String SDF = "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"resttest\">"
            + "<ef:service id=\"echo\"><ef:name>Echo</ef:name><ef:spooler ttl=\"1d\"/><ef:option id=\"WHO\">world</ef:option>"
            + "<ef:action id=\"submit\">echo \"$WHO\" &gt; out.txt; echo \"&lt;said who='$WHO'/&gt;\"</ef:action></ef:service>"
            + "<ef:service id=\"secret\" hidden=\"true\"><ef:name>Secret</ef:name><ef:action>true</ef:action></ef:service>"
            + "</ef:agent>";
    /**
     * Paths relative to the test EF root; run resolves them with getEfRoot to find the service
     * definitions.
     */
    static final String GRID = "plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml";
    static final String INTERACTIVE = "plugins/interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml";

    /**
     * Started once in start and shared by every test, so spoolers, jobs and sessions created by
     * one test remain in place for the others.
     */
    static Portal portal;
    /**
     * A default ObjectMapper serializes response entities and also parses the submit answer back
     * into a tree.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // no system trigger fires during the tests: the status engine's would move on the session
        // they list as Pending
        portal = Portal.start("ef.triggers.init.delay=600\n");
        portal.layStubPlugins();
        // Placed under plugins/resttest/WEBAPP, the SDF is addressed by the tests as
        // /resttest/rest.xml.
        Files.writeString(Files.createDirectories(portal.getEfRoot().resolve("plugins/resttest/WEBAPP")).resolve("rest.xml"), SDF);
        // efadmin administers the sessions too (the role allow-to[vdi:admin])
        Files.writeString(Files.createDirectories(portal.getEfRoot().resolveSibling("conf/raldanor")).resolve("authorization.xconf"),
                "<ef:authorization xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:acl-actor-list><ef:acl-actor id=\"vdi:admin\">"
                        + "<ef:acl-member type=\"efuser\">efadmin</ef:acl-member></ef:acl-actor></ef:acl-actor-list></ef:authorization>");
        // Sets standin and cluster1 as the interactive defaults used when the VDI test creates
        // sessions.
        Files.writeString(Files.createDirectories(portal.getEfRoot().resolveSibling("conf/plugins/interactive")).resolve("test.efconf"),
                "INTERACTIVE_DEFAULT_JOBMANAGER=standin\nINTERACTIVE_DEFAULT_CLUSTER=cluster1\n");
    }

    @AfterAll
    static void stop() throws Exception {
        // The two files written in start live in conf beside the EF root and are removed before
        // the portal closes; Files.delete throws if either is missing.
        Files.delete(portal.getEfRoot().resolveSibling("conf/plugins/interactive/test.efconf"));
        Files.delete(portal.getEfRoot().resolveSibling("conf/raldanor/authorization.xconf"));
        portal.close();
    }

    /**
     * Calls a resource as the user logged in with a token, as RestFilter and RestServlet set up the
     * context of a call of the path; the services it runs go through RaldaNor.execute.
     */
    static Response rest(String user, String pathInfo, Call call) throws Exception {
        User logged = new User(user);
        logged.bind(RestFilter.EFTOKEN);
        // The wrapper fixes the servlet path to /rest and the path info to the argument, the parts
        // the servlet dispatches on; everything else comes from the synthesized request for the
        // logged user.
        RestHttpServletRequest request = new RestHttpServletRequest(new HttpServletRequestWrapper(
                new SynthesizedHttpServletRequest(logged, null)) {
            @Override
            public String getServletPath() {
                return "/rest";
            }

            @Override
            public String getPathInfo() {
                return pathInfo;
            }
        });
        // The context is filled before the call and cleared in finally, so one call's user,
        // request and response never carry over into the next call.
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
        ContextUtils.getContext().setUser(logged);
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());
        ContextUtils.getContext().setScheduledContext(true);
        FilterUtils.addCache(request);
        try {
            // The resource is invoked here, after all of the context has been set.
            return call.call();
        } finally {
            ContextUtils.clear();
        }
    }

    interface Call {
        Response call() throws Exception;
    }

    /** @return the JSON the response's entity is written as, after its status */
    static String json(Response response) throws Exception {
        // Status and JSON are joined by one space, so a 200 answer starts with "200 " and its JSON
        // begins at index 4.
        return response.getStatus() + " " + JSON.writeValueAsString(response.getEntity());
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts) {
            // A missing part fails with both the part and the whole text in the message.
            assertTrue(text.contains(part), part + " in " + text);
        }
    }

    /** Runs a service of the test EF_ROOT as the user, as a trigger runs it. */
    static String run(String sdf, String user, String uri, String... options) throws Exception {
        // The environment wraps the service found by SDF path and URI, and try-with-resources
        // closes it after the run.
        User logged = new User(user);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(logged,
                portal.locate(ServiceDefinitionStore.class).getService(portal.getEfRoot().resolve(sdf).toString(), uri))) {
            ContextUtils.getContext().setScheduledContext(true);
            // The service URI is also set as the _uri request parameter, alongside the options.
            env.getRequest().setParameter("_uri", uri);
            // options is read as name and value pairs, so it must have an even length; an odd one
            // would index past its end.
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            // The XML node returned by execute is turned into a string, so that callers can cut
            // ids and paths out of it with regular expressions.
            return XMLUtils.nodeToString(portal.locate(RaldaNor.class).execute(uri, env.getRequest()));
        }
    }

    @Test
    void overHttpACallNeedsATokenAndThenTheLicenceWhileTheOpenApiDocumentIsFree() throws Exception {
        // With no Authorization header at all, the filter answers 401 with a problem body titled
        // Authentication Error.
        HttpResponse<String> anonymous = portal.get("/rest/system/spoolers");
        assertEquals(401, anonymous.statusCode());
        assertContains(anonymous.body(), "\"title\":\"Authentication Error\"", "without a Bearer token");

        Properties env = new Properties();
        env.setProperty("EF_USER", "alice");
        // A valid token for alice, made by Token itself, passes the token check, so the 401 that
        // follows comes from the licence check.
        String token = new Token(env).createToken().getProperty("token");
        HttpResponse<String> refused = portal.send(HttpRequest.newBuilder(portal.uri("/rest/system/spoolers"))
                .header("Authorization", "Bearer " + token));
        assertEquals(401, refused.statusCode());
        assertContains(refused.body(), "No licence behind the check");
        // A malformed token fails the token check instead and gets that check's own message.
        HttpResponse<String> badToken = portal.send(HttpRequest.newBuilder(portal.uri("/rest/system/spoolers"))
                .header("Authorization", "Bearer 0123abc"));
        assertContains(badToken.statusCode() + badToken.body(), "401", "Token is not valid or expired");

        HttpResponse<String> openApi = portal.get("/rest/openapi.json");
        assertEquals(200, openApi.statusCode(), openApi.body());
        assertContains(openApi.body(), "\"/system/spoolers\"", "\"/grid/jobs/{id}\"", "\"/monitor/users\"", "\"/vdi/sessions\"", "eftoken");
        // The servlet is registered under the component name rest with the portal's licence
        // manager, the one that refused the call above.
        assertTrue(((RefusingLicenseManager) portal.locate(LicenseManager.class)).getComponents().get("rest") instanceof RestServlet);
    }

    @Test
    void servicesAreListedAndDescribedForASessionWhileOpeningOneStopsAtTheLicence() throws Exception {
        // Reflection reaches the private activeSessions of the EFServiceSubmit singleton and its
        // createSession. This opens a web-service session for ann without going through the
        // licensed path the resource itself takes.
        Field field = EFServiceSubmit.class.getDeclaredField("activeSessions");
        field.setAccessible(true);
        Method create = ActiveSessions.class.getDeclaredMethod("createSession", WSHttpServletRequestWrapper.class);
        create.setAccessible(true);
        User ann = new User("ann");
        ann.bind(RestFilter.EFTOKEN);
        SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(ann, null);
        // The session is opened for the test SDF, and its servlet session id, written as a
        // JSESSIONID string, is what getServicesData and getService take.
        create.invoke(field.get(EFServiceSubmit.getInstance()), new WSHttpServletRequestWrapper(request, "/resttest/rest.xml"));
        String session = "JSESSIONID=" + request.getSession().getId();

        // as the resource answers once the session is open
        assertEquals("200 [{\"id\":\"echo\",\"name\":\"Echo\",\"uri\":\"//resttest/echo\"}]", json(rest("ann", "/system/services/all",
                () -> Response.ok(new ServiceItem().asServiceEntryList(
                        EFServiceSubmit.getInstance().getServicesData(session, "/resttest/rest.xml"))).build())));
        // The hidden secret service, left out of the list above, is still returned when asked for
        // by its URI.
        assertContains(json(rest("ann", "/system/services", () -> Response.ok(new ServiceItem().asService(
                EFServiceSubmit.getInstance().getService(session, "/resttest/rest.xml", "//resttest/secret", new StringHolder()))).build())),
                "\"uri\":\"//resttest/secret\"", "\"name\":\"Secret\"");

        // the resource itself opens a session for the token first: on the licensed path
        assertContains(json(rest("ann", "/system/services/all", () -> new SystemService().services("/resttest/rest.xml"))),
                "400 ", "\"title\":\"Missing Services\"", "\"service\":\"List Services\"");
    }

    @Test
    void aSubmittedServiceGivesItsSpoolerWhichIsListedBrowsedFilledAndDeleted() throws Exception {
        // Asks to run echo from the test SDF with WHO set to rest instead of its default, world.
        ServiceRequest submit = new ServiceRequest();
        submit.setSdf("/resttest/rest.xml");
        submit.setUri("//resttest/echo");
        ServiceParam who = new ServiceParam();
        who.setName("WHO");
        who.setValues(new String[] { "rest" });
        submit.setOptions(List.of(who));
        String submitted = json(rest("bob", "/system/services", () -> new SystemService().submitService(submit)));
        // The service's XML output comes back as JSON under outputJson, so the said element's who
        // attribute appears as said.who.
        assertContains(submitted, "200 ", "\"outputJson\":{\"ef:output\":", "\"said\":{\"who\":\"rest\"}");
        // substring(4) drops the "200 " that json puts in front, leaving the entity to parse.
        String spooler = JSON.readTree(submitted.substring(4)).get("spoolerUri").asText();
        assertTrue(spooler.startsWith("spooler://"), submitted);

        assertContains(json(rest("bob", "/system/spoolers", () -> new SystemService().spoolers())), "\"uri\":\"" + spooler + "\"");
        // out.txt holds "rest" plus echo's newline, hence a size of 5.
        assertContains(json(rest("bob", "/system/spoolers/files", () -> new SystemService().spoolerFiles(spooler, null))),
                "\"name\":\"out.txt\"", "\"type\":\"file\"", "\"size\":5", "\"vroot\":\"spooler\"");

        // a file streamed into a folder of the spooler (headers spooler and path)
        String uploaded = json(rest("bob", "/system/spoolers/upload/in.txt", () -> {
            // The current request is wrapped so that uploadFile reads the target spooler and
            // folder from the spooler and path headers.
            RestHttpServletRequest request = (RestHttpServletRequest) ContextUtils.getContext().getRequest();
            ContextUtils.getContext().setRequest(new RestHttpServletRequest(request) {
                @Override
                public String getHeader(String name) {
                    return "spooler".equals(name) ? spooler : "path".equals(name) ? "/data" : null;
                }
            });
            return new SystemService().uploadFile("in.txt", new ByteArrayInputStream("input".getBytes(StandardCharsets.UTF_8)));
        }));
        assertEquals("200 {\"spoolerUri\":\"" + spooler + "\",\"message\":\"File uploaded successfully.\"}", uploaded);
        // The path header /data became a data folder inside the spooler's working directory,
        // holding the uploaded in.txt.
        Path dir = portal.locate(SpoolerRepository.class).getSpooler(spooler).getWorkingDirectory().toPath();
        assertEquals("input", Files.readString(dir.resolve("data/in.txt")));
        assertContains(json(rest("bob", "/system/spoolers/files", () -> new SystemService().spoolerFiles(spooler, "/data"))),
                "\"name\":\"in.txt\"", "\"path\":\"/data\"");
        // a name leaving the spooler is refused
        assertEquals(500, rest("bob", "/system/spoolers/upload/..", () -> new SystemService().uploadFile("..",
                new ByteArrayInputStream(new byte[0]))).getStatus());

        // Deleting runs the destroy.spooler system service, after which the repository finds no
        // spooler for the URI.
        assertContains(json(rest("bob", "/system/spoolers", () -> new SystemService().deleteSpooler(spooler))),
                "200 ", "\"service\":\"//com.raldanor.system/destroy.spooler\"");
        assertEquals(null, portal.locate(SpoolerRepository.class).getSpooler(spooler));

        // The same request with an unknown URI is answered with 400 Missing Service rather than an
        // exception.
        submit.setUri("//resttest/none");
        assertContains(json(rest("bob", "/system/services", () -> new SystemService().submitService(submit))),
                "400 ", "\"title\":\"Missing Service\"", "Unable to find service //resttest/none");
    }

    @Test
    void theGridIsListedAndItsJobsFoundAndActedOn() throws Exception {
        // A sleep 60 command keeps the job running while the test queries it and acts on it.
        String submitted = run(GRID, "carol", "//com.raldanor.grid/job.submit", "command", "sleep 60");
        // Job id and execution directory are cut from the submit answer; (?s) lets .* run across
        // line breaks.
        String id = submitted.replaceFirst("(?s).*<grid:job[^>]* id=\"(\\d+)\".*", "$1");
        String dir = submitted.replaceFirst("(?s).*<grid:execution-directory>([^<]*)<.*", "$1");
        // The host the grid reports is compared with the hostname command's output, trimmed of its
        // newline.
        String host = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
        GridService grid = new GridService();

        assertEquals("200 [{\"id\":\"cluster1\",\"type\":\"standin\",\"name\":\"cluster1\"}]",
                json(rest("carol", "/grid/clusters", grid::clusters)));
        // runningJobs is 1 on the normal queue because of the one job submitted above.
        assertContains(json(rest("carol", "/grid/queues", () -> grid.queues(null, " "))),
                "{\"name\":\"normal\",\"type\":\"standin\",\"cluster\":\"cluster1\",\"status\":\"Open:Active\",\"runningJobs\":1}",
                "\"name\":\"long\"");
        assertContains(json(rest("carol", "/grid/hosts", () -> grid.hosts("standin", null))), "\"name\":\"" + host + "\"");
        assertContains(json(rest("carol", "/grid/hosts/" + host, () -> grid.getHost(host, null, "cluster1"))), "200 ", "\"runningJobs\":1");
        // An unknown host gives 400 with the host named in the message.
        assertContains(json(rest("carol", "/grid/hosts/none", () -> grid.getHost("none", null, null))),
                "400 ", "\"message\":\"Unknown host (none)\"");

        // These fields are matched as one string, so they must appear together and in this order
        // in every listing of the job.
        String job = "\"id\":\"" + id + "\",\"type\":\"standin\",\"cluster\":\"cluster1\",\"status\":\"Running\"";
        assertContains(json(rest("carol", "/grid/jobs", () -> grid.myJobs(null, null))), job, "\"owner\":\"carol\"");
        assertContains(json(rest("carol", "/grid/jobs/all", () -> grid.allJobs(null, null))), job);
        assertContains(json(rest("carol", "/grid/jobs/spooler", () -> grid.jobsBySpooler("spooler://" + dir, null, null))), job);
        assertContains(json(rest("carol", "/grid/jobs/host/" + host, () -> grid.jobsByHost(host, null, null))), job);
        assertContains(json(rest("carol", "/grid/jobs/" + id, () -> grid.jobInfo(id, null, null))), "200 {" + job,
                "\"executionDirectory\":\"" + dir + "\"");

        // Actions go through the job.action.ws service and answer with the action sent; the next
        // jobInfo shows that the suspend took effect.
        assertEquals("200 {\"service\":\"//com.raldanor.grid/job.action.ws\",\"message\":\"suspend sent\"}",
                json(rest("carol", "/grid/jobs/suspend/" + id, () -> grid.suspendJob(id, null, null))));
        assertContains(json(rest("carol", "/grid/jobs/" + id, () -> grid.jobInfo(id, null, null))), "\"status\":\"Suspended\"");
        assertContains(json(rest("carol", "/grid/jobs/resume/" + id, () -> grid.resumeJob(id, null, null))), "resume sent");
        // cancelJob answers with kill sent, for the same job id used by the actions above.
        assertContains(json(rest("carol", "/grid/jobs/" + id, () -> grid.cancelJob(id, null, null))), "kill sent");

        // a job the scheduler does not know, a cluster it has not
        assertContains(json(rest("carol", "/grid/jobs/999", () -> grid.jobInfo("999", null, null))),
                "400 ", "\"type\":\"rest\"", "\"title\":\"Grid Error\"", "No job found");
        // The titles differ in case: Grid Error for an unknown job, Grid error for an unknown
        // cluster.
        assertContains(json(rest("carol", "/grid/jobs/999", () -> grid.cancelJob("999", null, "nowhere"))),
                "400 ", "\"title\":\"Grid error\"", "Unknown cluster (nowhere)");
    }

    @Test
    void theAdministratorSeesTheSessionsAndLicencesAndLogsAUserOut() throws Exception {
        // a session of dave holding a token of the rest licence, as the licence checker leaves it
        HttpSession session = new SynthesizedHttpServletRequest(new User("dave"), null).getSession();
        // An anonymous subclass calls TokenAllocationTable's getTokens and releaseToken from
        // inside: the initializer takes one rest and one base token for dave's session, and
        // release gives a licence's tokens back by session id.
        var tokens = new TokenAllocationTable(portal.locate(FullDataStructureProvider.class)) {
            {
                getTokens(session, "rest", 1);
                getTokens(session, "base", 1);
            }

            void release(String licenseId) {
                releaseToken(session.getId(), licenseId);
            }
        };
        // released as RestFilter does after each call: the session keeps its base token
        tokens.release("rest");
        ((javax.servlet.http.HttpSessionBindingListener) portal.locate(RaldaNorSessionManager.class))
                .valueBound(new HttpSessionBindingEvent(session, RaldaNorSessionManager.class.getName()));
        MonitorService monitor = new MonitorService();

        String users = json(rest("efadmin", "/monitor/users", monitor::users));
        assertContains(users, "200 ", "\"username\":\"dave\"", "\"licenseTokens\":{\"base\":1}");
        // dave is refused when he asks for the user list himself, while efadmin is allowed.
        assertContains(json(rest("dave", "/monitor/users", monitor::users)), "401 ", "\"title\":\"Monitoring Error\"");

        assertContains(json(rest("efadmin", "/monitor/users/logout/dave", () -> monitor.logout("dave"))),
                "200 ", "User logged out successfully.");
        // Logging dave out removes the user attribute from the session made above.
        assertEquals(null, session.getAttribute("user"));
        // A user with no session is answered with 400, not with an empty success.
        assertContains(json(rest("efadmin", "/monitor/users/logout/nobody", () -> monitor.logout("nobody"))),
                "400 ", "No sessions found for nobody");

        // the licence status of the licence manager (here from a test document)
        Document status = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<ef:license-status xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:license-list>"
                        + "<ef:license product=\"RaldaNor PRO\" type=\"floating\" component=\"rest\" vendor=\"test\" expiration=\"2100-01-01\">"
                        + "<ef:units max=\"5\">1</ef:units><ef:owner-list><ef:owner name=\"dave\" login-name=\"dave\" type=\"user\" units=\"1\"/>"
                        + "</ef:owner-list></ef:license></ef:license-list></ef:license-status>")));
        // The locator now installed is read from the private static itsLocator, so that finally
        // can put it back.
        Field field = Utils.class.getDeclaredField("itsLocator");
        field.setAccessible(true);
        ServiceLocator locator = (ServiceLocator) field.get(null);
        // Only LicenseManager is replaced, by a manager whose getStatus returns the document
        // above; every other lookup and init go to the saved locator.
        Utils.setServiceLocator(new ServiceLocator() {
            @Override
            public <T> T locate(Class<T> key) {
                return key == LicenseManager.class ? key.cast(new RefusingLicenseManager() {
                    @Override
                    public Document getStatus() {
                        return status;
                    }
                }) : locator.locate(key);
            }

            @Override
            public void init() {
                locator.init();
            }
        });
        try {
            // The unit counts come out as strings: max from the units element's attribute, used
            // from its text.
            assertContains(json(rest("efadmin", "/monitor/licenses", monitor::licenses)), "200 [{\"product\":\"RaldaNor PRO\"",
                    "\"component\":\"rest\"", "\"maxUnits\":\"5\",\"usedUnits\":\"1\"", "\"name\":\"dave\"");
        } finally {
            // Restored even when the assertion fails, because the locator is a static shared by
            // every later lookup.
            Utils.setServiceLocator(locator);
        }
    }

    @Test
    void theSessionsOfAUserAreListedConnectedToAndClosed() throws Exception {
        // Creates the session cad through session.create; its spooler URI is cut from the
        // ef:spooler element of the answer.
        String created = run(INTERACTIVE, "erin", "//com.raldanor.interactive/session.create", "name", "cad", "command", "sleep 60");
        String uri = created.replaceFirst("(?s).*<ef:spooler[^>]* uri=\"([^\"]*)\".*", "$1");
        VdiService vdi = new VdiService();

        assertContains(json(rest("erin", "/vdi/sessions", () -> vdi.sessions(null, null))), "200 [{\"uri\":\"" + uri + "\"",
                "\"name\":\"cad\"", "\"owner\":\"erin\"", "\"status\":\"Pending\"", "\"type\":\"Grid\"", "\"remote\":\"dcv2\"");
        // A status expression that asks for Running finds nothing, since the session is still
        // Pending.
        assertEquals("200 []", json(rest("erin", "/vdi/sessions", () -> vdi.sessions(null, "metadata.INTERACTIVE_SESSION_STATUS == \"Running\""))));
        // Another user sees none of erin's sessions; only efadmin may list everyone's, and frank
        // is refused below.
        assertEquals("200 []", json(rest("frank", "/vdi/sessions", () -> vdi.sessions(null, null))));
        assertContains(json(rest("efadmin", "/vdi/sessions/all", () -> vdi.allSessions(null, null))), "\"owner\":\"erin\"");
        assertContains(json(rest("frank", "/vdi/sessions/all", () -> vdi.allSessions(null, null))), "401 ", "\"title\":\"VDI Error\"");

        // a filter on the sessions' attributes keeps one of two
        run(INTERACTIVE, "erin", "//com.raldanor.interactive/session.create", "name", "cam", "command", "true");
        // creation-time must match a regular expression that starts with today's date, and name
        // must equal cad, so of the two sessions only cad passes.
        String filter = "creation-time ~= '^" + LocalDate.now() + "T.*' and name == \"cad\"";
        String kept = json(rest("erin", "/vdi/sessions", () -> vdi.sessions(filter, null)));
        // No "},{" in the JSON means the array holds exactly one entry, and that entry starts with
        // cad's URI.
        assertTrue(kept.startsWith("200 [{\"uri\":\"" + uri + "\"") && !kept.contains("},{"), kept);
        kept = json(rest("efadmin", "/vdi/sessions/all", () -> vdi.allSessions(filter, null)));
        assertTrue(kept.startsWith("200 [{\"uri\":\"" + uri + "\"") && !kept.contains("},{"), kept);

        // what the session's remote desktop (the stand-in job) tells of its connection, once ready
        Path session = portal.locate(SpoolerRepository.class).getSpooler(uri).getWorkingDirectory().toPath();
        // Polls for the ready marker at most 100 times, 100 ms apart, so for about ten seconds; if
        // it never appears the loop simply ends and the checks below fail.
        for (int i = 0; i < 100 && !Files.exists(session.resolve("interactive-data/session.ready")); i++) {
            Thread.sleep(100);
        }
        // The session id is the name of the spooler's working directory and shows up in the
        // connection info and both connection forms.
        String id = session.getFileName().toString();
        String connection = json(rest("erin", "/vdi/sessions/info", () -> vdi.sessionInfo(uri)));
        assertContains(connection, "\"name\":\"cad\"", "\"port\":\"8443\"", "\"id\":\"" + id + "\"", "\"token\":\"");
        // A browser connection is an https URL on port 8443 with the id after "#"; a file
        // connection is a text with a [connect] section whose line breaks appear escaped in the
        // JSON.
        assertContains(json(rest("erin", "/vdi/sessions", () -> vdi.connect(uri, ConnectionType.BROWSER))), "200 {\"connection\":\"https://", ":8443/#" + id + "\"}");
        assertContains(json(rest("erin", "/vdi/sessions", () -> vdi.connect(uri, ConnectionType.FILE))), "[connect]\\nhost=", "\\nport=8443\\nsessionid=" + id + "\\nauthtoken=");
        // A URI that names no spooler is answered with 400.
        assertContains(json(rest("erin", "/vdi/sessions/info", () -> vdi.sessionInfo("spooler:///none"))),
                "400 ", "does not refer to a valid session");

        // Closing runs close.sessions, which reports one session closing.
        assertContains(json(rest("erin", "/vdi/sessions", () -> vdi.closeSession(uri))),
                "200 ", "\"service\":\"//com.raldanor.interactive/close.sessions\"", "\"message\":\"1 session(s) closing\"");
    }
}
