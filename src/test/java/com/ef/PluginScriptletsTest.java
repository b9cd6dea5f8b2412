/*
 * Starts one portal for all tests and runs the themes, system and token services through their
 * service definitions as a named user. Each run sets the request parameters and the scheduled
 * flag, then executes the service URI and returns the result document. The assertions read this
 * document, or the files the service wrote under the data root or the portal root. The tests share
 * the started portal and the data root. Any test that sets a system property clears it again.
 */
package com.ef;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.session.Session;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The themes, system and personal-token scriptlets run through their SDF actions, behind the
 * licence check, on the files the tests lay out; the expired tokens are cleaned by their system
 * trigger, fired by the scheduler.
 */
class PluginScriptletsTest {

    /**
     * Service definition files, resolved against the portal root by run.
     */
    static final String THEMES = "plugins/themes/WEBAPP/themes.admin.xml";
    static final String SYSTEM = "WEBAPP/lib/xml/com.raldanor.system.xml";
    static final String TOKENS = "plugins/eftoken/WEBAPP/eftoken.xml";

    /**
     * Started once in start() and shared by every test. The tests write into its directories.
     */
    static Portal portal;
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        // The argument is a properties text with one key=value per line.
        portal = Portal.start("ef.triggers.init.delay=0\n");
        // The data root comes from a system property, which must be set before the tests run.
        data = Paths.get(System.getProperty("EF_DATA_ROOT"));
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** Runs a service of an SDF of the test EF_ROOT as the user; returns the result document. */
    static Node run(String sdf, String user, String uri, String... options) throws Exception {
        // An unscheduled run, so the licence check applies.
        return run(false, sdf, user, uri, options);
    }

    /** As the scheduler runs it, when scheduled: service calls of the run then skip the licence too. */
    static Node run(boolean scheduled, String sdf, String user, String uri, String... options) throws Exception {
        // The service is located by its definition file and its URI.
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class)
                .getService(portal.getEfRoot().resolve(sdf).toString(), uri);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            // _uri is set first, so an option with that name passed later would overwrite it.
            env.getRequest().setParameter("_uri", uri);
            // Set on every run, so each run overwrites the flag the previous run left on the
            // context.
            ContextUtils.getContext().setScheduledContext(scheduled);
            // Options are name/value pairs. An odd count reads past the array and throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            // The environment is closed only after the result is returned.
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    static String text(Node result) {
        // Fails on any error element and otherwise returns only the output text.
        assertNull(EfUtils.getFirstEFError(result), "no error expected");
        return XMLUtils.getEfOutputText(result);
    }

    static String error(Node result) throws Exception {
        // The message shows the whole result when no error is found. The whole document is
        // returned, so callers can search the error text.
        assertNotNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        return XMLUtils.nodeToString(result);
    }

    static String read(Path file) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void themesListSaveAndReadBackAppearanceAndReplaceTheLogo() throws Exception {
        // the themes list and the plug-in's appearance, as the start command lays them
        Path appearance = data.resolve("plugins/interactive/themes");

        // The first theme listed is expected to be "blue".
        Node themes = run(THEMES, "ann", "//themes/get.themes");
        assertEquals("blue", XMLUtils.getFirstElementByTagName(themes, "theme").getAttribute("id"));

        // The colour is given without '#', the version as text and the CSS as a plain value.
        assertTrue(text(run(THEMES, "ann", "//themes/save.appearance", "plugin", "interactive", "themeVersion", "2",
                "mainColor", "aa0000", "customCss", "p { margin: 0 }")).contains("updated correctly"));
        Node appearanceXml = run(THEMES, "ann", "//themes/get.appearance", "plugin", "interactive");
        assertEquals("2", XMLUtils.getFirstElementByTagName(appearanceXml, "version").getTextContent());
        assertEquals("aa0000", XMLUtils.getFirstElementByTagName(appearanceXml, "main-color").getTextContent());
        // The stored CSS gains the '#' that the request's colour lacked.
        assertTrue(read(appearance.resolve("css/custom.main.css")).contains("#aa0000"));
        // The custom CSS is written as it was sent.
        assertEquals("p { margin: 0 }", read(appearance.resolve("css/custom.css")));

        // without a logo of its own, the plug-in's default logo replaces the current one
        Path logo = Files.createDirectories(portal.getEfRoot().resolve("plugins/interactive/WEBAPP/images"))
                .resolve("logo.interactive.png");
        // Three known bytes, so the copy can be compared byte for byte.
        Files.write(logo, new byte[] { 1, 2, 3 });
        text(run(THEMES, "ann", "//themes/update.logo", "plugin", "interactive", "logoVersion", "3"));
        // With no plug-in logo in the appearance folder, the default file is copied in as
        // images/logo.png.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(appearance.resolve("images/logo.png")));
        assertTrue(read(appearance.resolve("conf/current.logo.xml")).contains("<version>3</version>"));
        // logoVersion 3 shows up both in the stored logo XML and as v=3 on logo.png in the logo
        // CSS.
        assertTrue(read(appearance.resolve("css/custom.logo.css")).contains("logo.png?v=3"));
    }

    @Test
    void themesRefuseAPathOutsideTheAppearanceFolder() throws Exception {
        // The relative plug-in name would resolve outside the appearance folder, so it is refused
        // before any file is read.
        String refused = error(run(THEMES, "ann", "//themes/get.appearance", "plugin", "../../x"));
        assertTrue(refused.contains("not a valid plugin name"), refused);
    }

    @Test
    void aSessionTagIsWrittenOnEveryCall() {
        // Runs without the portal. Only the session's string form is checked.
        Session session = new Session();
        session.addItem("THEME", "blue");
        String tag = session.toString();
        assertTrue(tag.contains("ef:session") && tag.contains("blue"), tag);
        // A second toString gives the same text, so writing the tag changes nothing.
        assertEquals(tag, session.toString());
    }

    @Test
    void listUsersDataListsTheUsersFoundMatchingTheSearch() throws Exception {
        // Three user folders in a fresh temporary repository, so the search has a known set to
        // match.
        Path repository = Files.createTempDirectory(data, "repository");
        for (String user : new String[] { "alice", "bob", "malcolm" }) {
            Files.createDirectory(repository.resolve(user));
        }
        // Cleared in finally, so the other tests never see this repository.
        System.setProperty("ef.repository.dir", repository.toString());
        Node result;
        try {
            // the users cache is made by a service call, which a request makes through the licence
            assertTrue(error(run(SYSTEM, "ann", "//com.raldanor.system/list.users.data")).contains("No licence"));
            // Search "al" matches alice and malcolm (m-al-colm) but not bob.
            result = run(true, SYSTEM, "ann", "//com.raldanor.system/list.users.data", "search", "al");
        } finally {
            System.clearProperty("ef.repository.dir");
        }
        assertNotNull(XMLUtils.getFirstElementByTagName(result, "users"), XMLUtils.nodeToString(result));
        String users = XMLUtils.nodeToString(XMLUtils.getFirstElementByTagName(result, "users"));
        // The names appear in double quotes, so "al" alone cannot match.
        assertTrue(users.contains("\"alice\"") && users.contains("\"malcolm\"") && !users.contains("\"bob\""), users);
    }

    @Test
    void showErrorFileShowsAnErrorByItsNumberAndRefusesAnUnknownOne() throws Exception {
        Path errors = Files.createDirectories(data.resolve("errors"));
        // A minimal error file with one stdout element, named after error number 4242.
        Files.write(errors.resolve("error.4242.xml"), ("<ef:error-xml xmlns:ef=\"" + XMLUtils.EF_NAMESPACE
                + "\"><ef:stdout>broken output</ef:stdout></ef:error-xml>").getBytes(StandardCharsets.UTF_8));

        // errorNumber 4242 reads error.4242.xml.
        Node shown = run(SYSTEM, "ann", "//com.raldanor.system/show.error.file", "errorNumber", "4242");
        assertEquals("broken output", XMLUtils.getFirstElementByTagName(shown, "ef:stdout").getTextContent());
        // No file exists for 4243, so the service answers with an error.
        assertTrue(error(run(SYSTEM, "ann", "//com.raldanor.system/show.error.file", "errorNumber", "4243"))
                .contains("Can't read error file"));
    }

    @Test
    void tokensAreCreatedUpdatedRemovedAndCleaned() throws Exception {
        Properties created = new Properties();
        // The output text is read as properties: the token and its expiration.
        created.load(new StringReader(text(run(TOKENS, "tom", "//eftoken/create.token"))));
        String token = created.getProperty("token");
        Path file = portal.getEfRoot().resolve("plugins/eftoken/tokens").resolve(token);
        // The token file is named after the token and stores the same expiration.
        assertTrue(read(file).contains("expiration=" + created.getProperty("expiration")));

        // Expiration 1 is long past, so the update must set a new one rather than extend the old.
        Files.write(file, "user=tom\nexpiration=1\n".getBytes(StandardCharsets.UTF_8));
        Properties updated = new Properties();
        updated.load(new StringReader(text(run(TOKENS, "tom", "//eftoken/update.token", "EFTOKEN", token))));
        // After the update the expiration lies ahead of now, whatever the file held before.
        assertTrue(Long.parseLong(updated.getProperty("expiration")) > System.currentTimeMillis());

        assertTrue(text(run(TOKENS, "tom", "//eftoken/remove.token", "EFTOKEN", token)).contains("removed"));
        // Removing the token deletes its file.
        assertFalse(Files.exists(file));

        Path expired = file.resolveSibling("0a");
        Path valid = file.resolveSibling("0b");
        // One token expired a second ago and one expires a minute from now, so the clean trigger
        // must tell them apart.
        Files.write(expired, ("user=tom\nexpiration=" + (System.currentTimeMillis() - 1000)).getBytes(StandardCharsets.UTF_8));
        Files.write(valid, ("user=tom\nexpiration=" + (System.currentTimeMillis() + 60000)).getBytes(StandardCharsets.UTF_8));
        // Fired directly, so the test does not wait for the trigger's schedule.
        portal.fireSystemTrigger("eftoken.clean.tokens");
        assertFalse(Files.exists(expired));
        assertTrue(Files.exists(valid));
    }
}
