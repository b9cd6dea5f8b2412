/*
 * Installs a test plug-in into the portal's root once and then executes its scriptlet services,
 * checking the result documents. start copies the definition into plugins/scriptlets/WEBAPP,
 * compiles a Greeter class into lib/classes, writes conf/properties.conf, and places
 * authorization.xconf under EF_CONF_ROOT/raldanor. run builds a request for the test user bound to
 * the http authority, sets the scheduled flag and any extra parameters, then executes. output,
 * text and error read the result back.
 */
package com.raldanor.common.strategy.scriptlet;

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
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>context="script"</code> actions of a test plug-in (scriptlets.xml) run as ann through
 * {@link RaldaNor#execute}, behind the licence check.
 */
class ScriptletActionsTest {

    static Portal portal;
    /**
     * The path of the copied definition, used by every run.
     */
    static String sdf;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        // createDirectories returns the WEBAPP directory. getParent gives the plug-in root, where
        // src, lib/classes and conf sit beside WEBAPP.
        Path plugin = Files.createDirectories(portal.getEfRoot().resolve("plugins/scriptlets/WEBAPP")).getParent();
        Files.copy(ScriptletActionsTest.class.getResourceAsStream("scriptlets.xml"), plugin.resolve("WEBAPP/scriptlets.xml"));
        sdf = plugin.resolve("WEBAPP/scriptlets.xml").toString();
        Path source = Files.createDirectories(plugin.resolve("src")).resolve("Greeter.java");
        // Greeter appends " from lib/classes", so with greeting=hello from properties.conf,
        // java.lib yields "hello from lib/classes".
        Files.writeString(source, "package lab; public class Greeter { public String greet(String greeting) {"
                + " return greeting + \" from lib/classes\"; } }");
        // Needs a JDK's system compiler. The compiler's result code is ignored, so a failed
        // compile shows up only in the java.lib test.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
                Files.createDirectories(plugin.resolve("lib/classes")).toString(), source.toString());
        Files.writeString(Files.createDirectories(plugin.resolve("conf")).resolve("properties.conf"), "greeting=hello\n");
        Files.copy(ScriptletActionsTest.class.getResourceAsStream("authorization.xconf"), Files.createDirectories(
                Paths.get(System.getProperty("EF_CONF_ROOT"), "raldanor")).resolve("authorization.xconf"));
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** Runs a service of scriptlets.xml as ann; scheduled, the service calls it makes skip the licence. */
    static Node run(boolean scheduled, String service, String... options) throws Exception {
        // The same URI is used to find the definition, as the _uri parameter and for execute.
        String uri = "//scriptlets/" + service;
        User ann = new User("ann");
        // bound to an authority, as a logged-in user is
        ann.bind("http");
        ann.use("http");
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(ann,
                portal.locate(ServiceDefinitionStore.class).getService(sdf, uri))) {
            env.getRequest().setParameter("_uri", uri);
            // The flag is set on every run, true or false, so a value left by an earlier run does
            // not carry over.
            ContextUtils.getContext().setScheduledContext(scheduled);
            // Options are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on
            // the last name.
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    static Element output(Node result) throws Exception {
        assertNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        return XMLUtils.getFirstElementByTagName(result, "ef:output");
    }

    static String text(Node result) throws Exception {
        // Trimmed text of the first ef:output, after asserting that no EF error is present.
        return output(result).getTextContent().trim();
    }

    static String error(Node result) throws Exception {
        assertNotNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        // Requires an error, then returns the whole serialized result for substring checks.
        return XMLUtils.nodeToString(result);
    }

    @ParameterizedTest
    @ValueSource(strings = { "java", "javascript", "jython" })
    void aScriptletGivesTheElementItReturnsTheTextItReturnsOrWhatItPrinted(String language) throws Exception {
        // Each language has three services: .element returns an element, .string returns text, and
        // .printed only prints.
        assertEquals(language, XMLUtils.getFirstElementByTagName(run(false, language + ".element"), "greeting")
                .getTextContent());
        assertEquals(language + " text", text(run(false, language + ".string")));
        // javascript.printed has no type: the default language, whose undefined result is no result
        assertEquals(language + " printed", text(run(false, language + ".printed")));
    }

    @ParameterizedTest
    @ValueSource(strings = { "java", "javascript" })
    void aScriptletBuildsXmlThroughJaxp(String language) throws Exception {
        // Only java and javascript have a .jaxp service.
        assertEquals(language, XMLUtils.getFirstElementByTagName(run(false, language + ".jaxp"), "built").getTextContent());
    }

    @Test
    void anEFErrorBecomesAnErrorAndAnExitItsExitCodeWithoutStoppingTheJvm() throws Exception {
        // After the error and the exit, java.string must still work, showing the scriptlet's exit
        // did not stop the JVM.
        assertTrue(error(run(false, "java.error")).contains("EFErrorException: the scriptlet refused"));
        Node exited = run(false, "java.exit");
        // The exit code 3 lands on ef:output's exit-code attribute, while the printed "leaving" is
        // part of the error.
        assertEquals("3", XMLUtils.getFirstElementByTagName(exited, "ef:output").getAttribute("exit-code"));
        assertTrue(error(exited).contains("leaving"));
        assertEquals("java text", text(run(false, "java.string")));
    }

    @Test
    void pluginClassesAndPropertiesAreLoadedAndOtherRaldanorClassesRefused() throws Exception {
        assertEquals("hello from lib/classes", text(run(false, "java.lib")));
        // Classes from the plug-in's lib/classes load, while the product's own Utils class is not
        // found from the scriptlet.
        assertTrue(error(run(false, "java.refused")).contains("Class or variable not found: com.raldanor.common.utils.Utils"));
    }

    @Test
    void theEnvironmentExecutesServicesAsTheSameUserOnly() throws Exception {
        // Not scheduled, the nested call hits the licence error. Scheduled, it returns
        // java.element's greeting.
        assertTrue(error(run(false, "api.execute")).contains("No licence behind the check"));
        assertEquals("java", XMLUtils.getFirstElementByTagName(run(true, "api.execute"), "greeting").getTextContent());
        // Running as the same user works, but naming another user is refused.
        assertEquals("ann", text(run(true, "api.executeAsUser", "user", "ann")));
        assertTrue(error(run(true, "api.executeAsUser", "user", "bob"))
                .contains("User: ann is not authorized to run services as a different user."));
    }

    @Test
    void theEnvironmentSchedulesQueriesSpoolersReadsSettingsAndChecksAcls() throws Exception {
        assertEquals("//scriptlets/java.string", text(run(false, "api.schedule")));

        // The text is "1 of N". substring(5) strips "1 of ", so "1 of 4" must be followed by "1 of
        // 5".
        String first = text(run(false, "api.spoolers"));
        assertTrue(first.startsWith("1 of "), first);
        assertEquals("1 of " + (Integer.parseInt(first.substring(5)) + 1), text(run(false, "api.spoolers")));

        // ef.db.url is readable by the user, while the admin password setting throws
        // UnauthorizedOperationException.
        assertTrue(text(run(false, "api.setting", "setting", "ef.db.url")).startsWith("jdbc:derby:"));
        assertTrue(error(run(false, "api.setting", "setting", "ef.db.admin.password"))
                .contains("UnauthorizedOperationException"));

        // The priority parameter picks which rule the acl service checks: allow gives true, deny
        // gives false.
        assertEquals("true", text(run(false, "api.acl", "priority", "allow")));
        assertEquals("false", text(run(false, "api.acl", "priority", "deny")));
    }
}
