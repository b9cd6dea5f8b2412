package com.raldanor.server.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.server.webservices.axis.EfWebServiceServlet;
import com.raldanor.test.Portal;
import com.raldanor.test.RefusingLicenseManager;

import java.lang.reflect.Field;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.holders.StringHolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * RaldaNorWS as EfWebServiceServlet publishes it at /efws/RaldaNorWS, called with raw SOAP over
 * HTTP. Its session operations answer for a session put into the service's own ActiveSessions; its
 * flow operations are driven just behind the licence check (RaldaNor.execute in place of
 * RaldaNor.process).
 */
class RaldaNorWSTest {

    static final String SDF = "/wstest/ws.xml";

    static Portal portal;
    static String sdf;
    static HttpResponse<String> authority;
    static ActiveSessions sessions;
    static String session;
    static RaldaNorServer server;
    static FlowManager flows;
    static Flow flow;
    static Flow othersFlow;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        Path dir = Files.createDirectories(portal.getEfRoot().resolve("plugins/wstest/WEBAPP"));
        sdf = Files.write(dir.resolve("ws.xml"), ("<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"ws\" authority=\"pam\">"
                + "<ef:service id=\"echo\"><ef:name>Echo</ef:name><ef:option id=\"WHO\" label=\"Who\">world</ef:option>"
                + "<ef:action id=\"submit\">echo \"$WHO\" &gt; out.txt; echo '&lt;a/&gt;'</ef:action></ef:service>"
                + "<ef:service id=\"secret\" hidden=\"true\"><ef:name>Secret</ef:name><ef:action>true</ef:action></ef:service>"
                + "</ef:agent>").getBytes(StandardCharsets.UTF_8)).toString();

        // the first call (a POST without Content-Type) makes Axis create the one service object
        authority = portal.send(HttpRequest.newBuilder(portal.uri("/efws/RaldaNorWS")).header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope("getAuthority", "<pathSDF>" + SDF
                        + "</pathSDF><serviceID>echo</serviceID>"))));
        EfWebServiceServlet servlet = (EfWebServiceServlet) ((RefusingLicenseManager) portal.locate(LicenseManager.class))
                .getComponents().get("webservices");
        Field field = EFServiceSubmit.class.getDeclaredField("activeSessions");
        field.setAccessible(true);
        sessions = (ActiveSessions) field.get(servlet.getEngine().getApplicationSession().get("RaldaNorWS"));
        SynthesizedHttpServletRequest request = newSession("ann");
        session = "JSESSIONID=" + request.getSession().getId();

        RaldaNor raldaNor = portal.locate(RaldaNor.class);
        RaldaNor behindTheCheck = new RaldaNor() {
            @Override
            public String getVersion() {
                return raldaNor.getVersion();
            }

            @Override
            public Node process(String uri, HttpServletRequest httpRequest, HttpServletResponse response, boolean run) {
                // as process does past the licence check and the login
                ContextUtils.getContext().setUser(ServerUtils.getUserFrom(httpRequest));
                return execute(uri, httpRequest);
            }

            @Override
            public Node execute(String uri, HttpServletRequest httpRequest) {
                return raldaNor.execute(uri, httpRequest);
            }
        };
        RequestManager requests = new RequestManager(new HttpServletRequestResponseProvider() {
            @Override
            public HttpServletRequest getRequest() {
                return request;
            }

            @Override
            public HttpServletResponse getResponse() {
                return new SynthesizedHttpServletResponse();
            }
        }, sessions);
        server = new RaldaNorServer(behindTheCheck, requests, portal.locate(ServiceDefinitionStore.class),
                new SdfTransformer(portal.locate(DocParser.class), portal.locate(DocTransformer.class),
                        portal.locate(DocumentCache.class)),
                portal.locate(DocTransformer.class), portal.locate(AuthorizationManager.class));
        flows = new FlowManager(server, portal.locate(SpoolerRepository.class), portal.locate(DocParser.class));
        flow = echo(session);
        othersFlow = echo("JSESSIONID=" + newSession("cid").getSession().getId());
    }

    /** Runs echo in the web-service session and turns the result into a flow, as runService does. */
    static Flow echo(String session) throws Exception {
        Node result = server.run(sdf, session, "//ws/echo", new OptionValue[] { new OptionValue("WHO", new String[] { "soap" }, false) });
        return WSUtils.toFlowFromFlowTag((Element) ((Element) result).getElementsByTagName(WSUtils.TAG_EF_FLOW).item(0));
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** A web-service session of the user, as initSession makes it once the user is logged in to pam. */
    static SynthesizedHttpServletRequest newSession(String user) throws Exception {
        User logged = new User(user);
        logged.bind("pam");
        SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(logged, sdf);
        sessions.createSession(new WSHttpServletRequestWrapper(request, sdf));
        return request;
    }

    static String envelope(String operation, String parameters) {
        return "<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ws=\"urn:RaldaNorWS\"><soapenv:Body><ws:" + operation + ">" + parameters + "</ws:" + operation
                + "></soapenv:Body></soapenv:Envelope>";
    }

    /** Calls an operation with its parameters as name, value pairs. */
    static HttpResponse<String> call(String operation, String... parameters) throws Exception {
        StringBuilder elements = new StringBuilder();
        for (int i = 0; i < parameters.length; i += 2) {
            elements.append('<').append(parameters[i]).append('>').append(parameters[i + 1])
                    .append("</").append(parameters[i]).append('>');
        }
        return portal.send(HttpRequest.newBuilder(portal.uri("/efws/RaldaNorWS")).header("SOAPAction", "\"\"")
                .header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(envelope(operation, elements.toString()))));
    }

    static void assertContains(String body, String... parts) {
        for (String part : parts) {
            assertTrue(body.contains(part), part + " in " + body);
        }
    }

    @Test
    void theWsdlListsTheOperationsAndGetAuthorityGivesTheLoginFormOfTheSdf() throws Exception {
        HttpResponse<String> wsdl = portal.get("/efws/RaldaNorWS?wsdl");
        assertEquals(200, wsdl.statusCode());
        for (String operation : new String[] { "getAuthority", "initSession", "authenticate", "isAuthenticated", "getServices",
            "getRawServices", "getService", "runService", "runServiceAction", "getFlows", "getFlowStatus", "destroyFlow",
            "getFlowFiles", "getFlowEntities", "getFlowPlaces", "getFlowMetadata", "logout" }) {
            assertContains(wsdl.body(), "<wsdl:operation name=\"" + operation + "\"");
        }

        assertEquals(200, authority.statusCode(), authority.body());
        assertContains(authority.body(), ">pam</id>", ">_username</name><type xsi:type=\"soapenc:string\">text</type>",
                ">_password</name><type xsi:type=\"soapenc:string\">password</type>");
    }

    @Test
    void initSessionAndRunServiceEndInTheLicenceError() throws Exception {
        for (HttpResponse<String> response : new HttpResponse[] {
            call("initSession", "pathSDF", SDF, "serviceID", "//ws/echo"),
            call("runService", "sessionID", session, "sdfURL", SDF, "serviceID", "//ws/echo") }) {
            assertEquals(500, response.statusCode());
            assertContains(response.body(), "<faultstring>com.raldanor.server.webservices.RaldaNorInternalException: "
                    + "RaldaNor License Error");
        }
    }

    @Test
    void theSessionOperationsAnswerFromTheSdfAndTheSpooler() throws Exception {
        assertContains(call("isAuthenticated", "sessionID", session, "authorityID", "pam").body(), ">true<");
        assertContains(call("isAuthenticated", "sessionID", session, "authorityID", "os").body(), ">false<");

        String services = call("getServices", "sessionID", session, "sdfURL", SDF).body();
        assertContains(services, ">//ws/echo</id><name xsi:type=\"soapenc:string\">Echo</name>", ">world</defaultValue>", ">WHO</id>");
        assertFalse(services.contains("secret"), services);

        // the raw discovery document without the hidden services and without the scripts
        String raw = call("getRawServices", "sessionID", session, "sdfURL", SDF).body();
        assertContains(raw, "ef:service id=&quot;echo&quot;");
        assertFalse(raw.contains("out.txt") || raw.contains("secret"), raw);

        String hidden = call("getService", "sessionID", session, "sdfURL", SDF, "serviceID", "//ws/secret").body();
        assertContains(hidden, ">//ws/secret</id>", "&lt;ef:service hidden=&quot;true&quot; id=&quot;secret&quot;&gt;");

        assertContains(call("getFlowMetadata", "sessionID", session, "flowID", flow.getId()).body(),
                ">EF_CREATOR_SERVICE_URI</key><value xsi:type=\"soapenc:string\">//ws/echo</value>");
    }

    @Test
    void anUnknownSessionGivesInvalidSession() throws Exception {
        HttpResponse<String> response = call("getServices", "sessionID", "JSESSIONID=none", "sdfURL", SDF);
        assertEquals(500, response.statusCode());
        assertContains(response.body(), "<faultstring>com.raldanor.server.webservices.InvalidSession: ", ">JSESSIONID=none</sessionID>");
    }

    @Test
    void aServiceResultBecomesAFlowWithItsStatusFilesAndEntities() throws Exception {
        assertTrue(flow.getId().startsWith("spooler://") && flow.getId().endsWith("/ann/" + flow.getName()), flow.getId());

        StringHolder raw = new StringHolder();
        assertEquals(Flow.UNKNOWN, flows.getFlowStatus(session, flow.getId(), raw));
        assertContains(raw.value, "ef:show-spooler");

        FlowFile[] files = flows.getFlowFiles(session, flow.getId());
        assertEquals(1, files.length);
        assertEquals("out.txt", files[0].getName());
        assertEquals("soap\n".length(), files[0].getSize());
        assertContains(files[0].getUrl(), "/download/out.txt?_spooler=spooler%3A%2F%2F", "&_file=out.txt");

        FlowEntity[] entities = flows.getFlowEntities(session, flow.getId(), "/", "spooler");
        assertEquals(1, entities.length);
        assertTrue(entities[0].isFile());
        assertEquals(files[0].getSize(), entities[0].getSize());
        assertContains(entities[0].getUrl(), "/download/out.txt?_spooler=", "&_file=%2Fspooler%2Fout.txt", "&_plugin=fm");

        assertThrows(InvalidFlowID.class, () -> flows.getFlowFiles(session, "spooler:///none"));
    }

    @Test
    void getFlowEntitiesListsASubFolderOfTheSpooler() throws Exception {
        String dora = "JSESSIONID=" + newSession("dora").getSession().getId();
        Flow folders = echo(dora);
        Path d = portal.locate(SpoolerRepository.class).getSpooler(folders.getId()).getWorkingDirectory().toPath().resolve("d");
        Files.createDirectories(d.resolve("e"));
        Files.writeString(d.resolve("f.txt"), "f");

        FlowEntity[] classic = flows.getFlowEntities(dora, folders.getId(), "d", "");
        FlowEntity file = Arrays.stream(classic).filter(entity -> entity.getName().equals("f.txt")).findFirst().orElseThrow();
        assertTrue(file.isFile());
        assertContains(file.getUrl(), "/download/f.txt?_spooler=", "&_file=d%2Ff.txt&");

        FlowEntity[] browsed = flows.getFlowEntities(dora, folders.getId(), "d", "spooler");
        FlowEntity dir = Arrays.stream(browsed).filter(entity -> entity.getName().equals("e")).findFirst().orElseThrow();
        assertFalse(dir.isFile());
        assertEquals("d/e", dir.getPath());
    }

    @Test
    void getFlowsListsTheFlowsOfTheUserThatMatchTheFilter() throws Exception {
        Flow second = echo(session);
        Flow[] listed = flows.getFlows(session, "");
        assertEquals(Set.of(flow.getId(), second.getId()), ids(listed));
        assertEquals(Set.of(flow.getName(), second.getName()), Arrays.stream(listed).map(Flow::getName).collect(Collectors.toSet()));
        assertTrue(Arrays.stream(listed).allMatch(listedFlow -> listedFlow.getCreationTime() > 0));
        assertEquals(Set.of(), ids(flows.getFlows(session, "metadata.EF_CREATOR_SERVICE_URI == \"//ws/secret\"")));
    }

    static Set<String> ids(Flow[] list) {
        return Arrays.stream(list).map(Flow::getId).collect(Collectors.toSet());
    }

    @Test
    void getFlowPlacesGivesThePlaceOfASpoolerOfTheUser() throws Exception {
        FlowPlace[] places = flows.getFlowPlaces(session, flow.getId());
        assertEquals(1, places.length);
        assertEquals("Spooler", places[0].getName());
        assertEquals("out.txt", flows.getFlowEntities(session, flow.getId(), "/", places[0].getId())[0].getName());
        assertEquals(0, flows.getFlowPlaces(session, othersFlow.getId()).length);
    }

    @Test
    void logoutRunsTheLogoutServiceOfTheWebServicesSdf() throws Exception {
        String bob = "JSESSIONID=" + newSession("bob").getSession().getId();
        assertContains(call("isAuthenticated", "sessionID", bob, "authorityID", "pam").body(), ">true<");
        server.logout(bob);
        assertContains(call("isAuthenticated", "sessionID", bob, "authorityID", "pam").body(), ">false<");
    }
}
