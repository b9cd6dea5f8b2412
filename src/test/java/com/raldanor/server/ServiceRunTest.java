package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.test.Portal;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Services of an SDF run behind the licence check through {@link RaldaNor#execute}: local agent,
 * shell actions, output to XML, post-processor tags, and the result rendered by its stylesheet.
 */
class ServiceRunTest {

    static final String SDF = "<?xml version=\"1.0\"?>\n<?xml-stylesheet type=\"text/xsl\" href=\"run.xsl\"?>\n"
            + "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"runs\">"
            + "<ef:service id=\"echo\"><ef:option id=\"WHO\">world</ef:option><ef:option id=\"MOOD\"/>"
            + "<ef:action id=\"submit\">echo \"$WHO $MOOD $EF_SPOOLER\" &gt; out.txt; echo '&lt;a/&gt;'</ef:action></ef:service>"
            + "<ef:service id=\"text\"><ef:action result=\"text/plain\">echo 'a &amp; b'</ef:action></ef:service>"
            + "<ef:service id=\"fails\"><ef:action>echo oops &gt;&amp;2; exit 3</ef:action></ef:service>"
            // more on stderr than its pipe holds, while stdout is still open; stopped after 30 s if it blocks
            + "<ef:service id=\"noisy\"><ef:action>read me rest &lt; /proc/self/stat; (sleep 30; kill -9 $$ $me) &gt;/dev/null 2&gt;&amp;1 &amp;"
            + " i=0; while [ $i -lt 4000 ];"
            + " do echo \"warning $i of a noisy command\" &gt;&amp;2; i=$((i+1)); done; kill $!; echo '&lt;a/&gt;'</ef:action></ef:service>"
            + "<ef:service id=\"broken\"><ef:action>echo '&lt;a&gt;'</ef:action></ef:service>"
            + "<ef:service id=\"nested\"><ef:action>echo '&lt;ef:call-service uri=\"//runs/text\"/&gt;"
            + "&lt;ef:session&gt;&lt;ef:option id=\"MOOD\"&gt;calm&lt;/ef:option&gt;&lt;/ef:session&gt;'</ef:action></ef:service>"
            + "</ef:agent>";
    static final String SYSTEM = "WEBAPP/lib/xml/com.raldanor.system.xml";

    static Portal portal;
    static Path sdf;
    static Path data;
    static String spoolerUri;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        data = Paths.get(System.getProperty("EF_DATA_ROOT"));
        Path dir = Files.createDirectories(portal.getEfRoot().resolve("plugins/runs/WEBAPP"));
        sdf = Files.write(dir.resolve("run.xml"), SDF.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("run.xsl"), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/\">agent <xsl:value-of select=\"ef:agent/@id\"/> gave "
                + "<xsl:value-of select=\"name(//ef:output/*)\"/><xsl:value-of select=\"//ef:error/@type\"/>"
                + "</xsl:template></xsl:stylesheet>")
                .getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    static Node run(String uri, String... options) throws Exception {
        return run(false, sdf.toString(), new User("ann"), uri, options);
    }

    /** Runs a service as the user; scheduled, the service calls of its output skip the licence too. */
    static Node run(boolean scheduled, String file, User user, String uri, String... options) throws Exception {
        ServiceDefinitionStore store = portal.locate(ServiceDefinitionStore.class);
        ServiceInfo info = store.getService(file, uri);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(user,
                info != null ? info : store.getService(file, "//runs/echo"))) {
            env.getRequest().setParameter("_uri", uri);
            ContextUtils.getContext().setScheduledContext(scheduled);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            Node result = portal.locate(RaldaNor.class).execute(uri, env.getRequest());
            spoolerUri = (String) env.getRequest().getAttribute("EF_SPOOLER_URI");
            return result;
        }
    }

    static Element output(Node result) throws Exception {
        assertNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        return XMLUtils.getFirstElementByTagName(result, "ef:output");
    }

    static Element error(Node result) throws Exception {
        Element error = XMLUtils.getFirstElementByTagName(result, "ef:error");
        assertNotNull(error, XMLUtils.nodeToString(result));
        return error;
    }

    @Test
    void aShellActionReturnsItsXmlAndWritesIntoItsSpoolerWithItsOptions() throws Exception {
        Element output = output(run("//runs/echo", "MOOD", "happy"));
        assertEquals("0", output.getAttribute("exit-code"));
        assertEquals("a", ((Element) output.getElementsByTagName("*").item(0)).getTagName());

        Path spooler = Paths.get(spoolerUri.substring("spooler://".length()));
        assertTrue(spooler.startsWith(data.resolve("spoolers/ann")), spooler.toString());
        assertEquals("world happy " + spooler + "\n", new String(Files.readAllBytes(spooler.resolve("out.txt")),
                StandardCharsets.UTF_8));

        // over HTTP the same service stops at the licence check (the SDF's stylesheet shows the error type)
        assertEquals("agent runs gave license", portal.get("/runs/run.xml?_uri=//runs/echo").body());
    }

    @Test
    void textOutputStderrAndTheExitCodeAreReported() throws Exception {
        assertEquals("a & b\n", output(run("//runs/text")).getTextContent());

        Element failed = error(run("//runs/fails"));
        assertEquals("3", failed.getAttribute("exit-code"));
        assertTrue(failed.getTextContent().contains("oops"), failed.getTextContent());

        String noisy = XMLUtils.nodeToString(run("//runs/noisy"));
        assertTrue(noisy.contains("warning 3999 of a noisy command") && noisy.contains("exit-code=\"0\""), noisy);
    }

    @Test
    void malformedOutputGivesANumberedErrorAndAnErrorFileOrWithoutAnErrorsDirAPlainError() throws Exception {
        Element error = error(run("//runs/broken"));
        String number = XMLUtils.getFirstElementByTagName(error, "ef:error-number").getTextContent();
        String file = new String(Files.readAllBytes(data.resolve("errors/error." + number + ".xml")),
                StandardCharsets.UTF_8);
        assertTrue(file.contains("<![CDATA[<ef:output") && file.contains("<a>"), file);

        Path custom = Files.createDirectories(Paths.get(System.getProperty("EF_CONF_ROOT"), "raldanor"))
                .resolve("server.conf");
        Files.write(custom, "EF_ERRORS_DIR=\n".getBytes(StandardCharsets.UTF_8));
        try {
            while (Utils.getErrorsDir() != null) { // the configuration is read again within seconds
                Thread.sleep(200);
            }
            error = error(run("//runs/broken"));
        } finally {
            Files.delete(custom);
            while (Utils.getErrorsDir() == null) {
                Thread.sleep(200);
            }
        }
        assertTrue(error.getTextContent().contains("Malformed XML"), error.getTextContent());
        assertNull(XMLUtils.getFirstElementByTagName(error, "ef:error-number"));
    }

    @Test
    void aMissingServiceGivesTheServiceNotFoundError() throws Exception {
        assertTrue(error(run("//runs/nothing")).getTextContent().contains("No service found for URI (//runs/nothing)"));
    }

    @Test
    void outputTagsCallANestedServiceAndSetASessionValue() throws Exception {
        User user = new User("ann");
        Element output = output(run(true, sdf.toString(), user, "//runs/nested"));
        assertEquals("a & b", output.getTextContent().trim());
        assertEquals("calm", String.valueOf(user.getSessionSettings().get("MOOD")));
    }

    @Test
    void theResultIsRenderedByTheStylesheetOfItsSdf() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(sdf.toFile());
        Node result = run("//runs/echo");
        document.getDocumentElement().appendChild(document.importNode(result, true));

        StringWriter out = new StringWriter();
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User("ann"),
                portal.locate(ServiceDefinitionStore.class).getService(sdf.toString(), "//runs/echo"))) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(DocTransformer.REQUEST, env.getRequest());
            portal.locate(DocTransformer.class).transform(document, params, new StreamResult(out));
        }
        assertEquals("agent runs gave a", out.toString());
    }

    @Test
    void theSystemServicesListShowAndDestroyASpooler() throws Exception {
        output(run("//runs/echo"));
        String uri = spoolerUri;
        String system = portal.getEfRoot().resolve(SYSTEM).toString();
        User ann = new User("ann");

        String list = XMLUtils.nodeToString(run(false, system, ann, "//com.raldanor.system/list.spoolers.data"));
        assertTrue(list.contains(uri), list);
        String shown = XMLUtils.nodeToString(run(false, system, ann, "//com.raldanor.system/show.spooler", "_spooler", uri));
        assertTrue(shown.contains("out.txt"), shown);
        run(false, system, ann, "//com.raldanor.system/destroy.spooler", "uri", uri);
        assertFalse(Files.exists(Paths.get(uri.substring("spooler://".length()))));
    }
}
