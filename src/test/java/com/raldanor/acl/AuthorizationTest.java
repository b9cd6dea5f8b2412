package com.raldanor.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The ACLs as the composed {@link AuthorizationManager} applies them: the shipped
 * {@code conf/authorization.xconf} (EF_ADMIN "efadmin" is the administrator) and a test plug-in's
 * {@code conf/authorization.xconf}, behind the licence check.
 */
class AuthorizationTest {

    static final String EF = "xmlns:ef=\"" + XMLUtils.EF_NS + "\"";

    static Portal portal;
    static AuthorizationManager manager;
    static Path xconf;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        // other test classes of the JVM leave an ACL file of their own in EF_CONF_ROOT, which comes first
        Files.deleteIfExists(portal.getEfRoot().resolveSibling("conf/raldanor/authorization.xconf"));
        Path plugin = portal.getEfRoot().resolve("plugins/acltest");
        Path script = Files.createDirectories(plugin.resolve("bin")).resolve("ef.load.users");
        // run without PATH: only shell built-ins
        Files.write(script, ("#!/bin/sh\necho '<ef:authorization " + EF + "><ef:acl-actor-list><ef:acl-actor id=\"'$1'\">"
                + "<ef:acl-member type=\"efuser\">olga</ef:acl-member></ef:acl-actor></ef:acl-actor-list></ef:authorization>'\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        // a plug-in whose path holds a space, and whose script writes more to stderr than its pipe
        // holds (stopped after 30 s if it blocks)
        Path spaced = portal.getEfRoot().resolve("plugins/acl test");
        script = Files.createDirectories(spaced.resolve("bin")).resolve("ef.load.users");
        Files.write(script, ("#!/bin/sh\n(/bin/sleep 30; kill -9 $$) >/dev/null 2>&1 &\ni=0; while [ $i -lt 4000 ]; do echo \"loading line $i of the night group\" >&2; i=$((i+1)); done\nkill $!\n"
                + "echo '<ef:authorization " + EF + "><ef:acl-actor-list><ef:acl-actor id=\"'$1'\">"
                + "<ef:acl-member type=\"efuser\">nina</ef:acl-member></ef:acl-actor></ef:acl-actor-list></ef:authorization>'\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        Files.write(Files.createDirectories(spaced.resolve("conf")).resolve("authorization.xconf"), ("<ef:authorization " + EF
                + "><ef:acl-actor-list><ef:acl-actor id=\"night\" type=\"osgroup\" plugin=\"acl test\"/></ef:acl-actor-list>"
                + "<ef:acl-list><ef:acl id=\"night-only\"><ef:acl-allow><ef:actor id=\"night\"><ef:read/></ef:actor></ef:acl-allow>"
                + "</ef:acl></ef:acl-list></ef:authorization>").getBytes(StandardCharsets.UTF_8));
        xconf = Files.createDirectories(plugin.resolve("conf")).resolve("authorization.xconf");
        writeXconf("");
        Path faulty = Files.createDirectories(portal.getEfRoot().resolve("plugins/acltest-faulty/conf"));
        Files.write(faulty.resolve("authorization.xconf"), "<ef:authorization".getBytes(StandardCharsets.UTF_8));
        Files.write(Files.createDirectories(plugin.resolve("WEBAPP")).resolve("acltest.xml"), ("<ef:agent " + EF
                + " id=\"acltest\"><ef:spooler ttl=\"-1\"/><ef:apply-acl select=\"admin-only\"><ef:service id=\"hello\">"
                + "<ef:name>Hello</ef:name><ef:action id=\"submit\" context=\"script\" type=\"java\" result=\"text/plain\">"
                + "\"hello from acltest\";</ef:action></ef:service></ef:apply-acl></ef:agent>").getBytes(StandardCharsets.UTF_8));
        manager = portal.locate(AuthorizationManager.class);
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** Writes the plug-in's ACL file, with the given extra ACLs. */
    static void writeXconf(String extra) throws Exception {
        Files.write(xconf, ("<ef:authorization " + EF + "><ef:acl-actor-list>"
                + "<ef:acl-actor id=\"team\"><ef:acl-member type=\"efuser\">ann</ef:acl-member>"
                + "<ef:acl-member type=\"acl-actor\">sub</ef:acl-member></ef:acl-actor>"
                + "<ef:acl-actor id=\"sub\"><ef:acl-member type=\"efuser\">sam</ef:acl-member>"
                + "<ef:acl-member type=\"efuser\">sue</ef:acl-member></ef:acl-actor>"
                + "<ef:acl-actor id=\"all\"><ef:acl-member type=\"efuser\">*</ef:acl-member></ef:acl-actor>"
                + "<ef:acl-actor id=\"staff\" type=\"osgroup\" plugin=\"acltest\"/>"
                + "</ef:acl-actor-list><ef:acl-list>"
                + "<ef:acl id=\"deny-first\"><ef:acl-allow><ef:actor id=\"team\"><ef:read/></ef:actor></ef:acl-allow>"
                + "<ef:acl-deny><ef:actor id=\"sam\"><ef:read/></ef:actor></ef:acl-deny></ef:acl>"
                + "<ef:acl id=\"allow-first\"><ef:acl-priority>allow</ef:acl-priority><ef:info>all but the team</ef:info>"
                + "<ef:acl-deny><ef:actor id=\"team\"><ef:action-list><ef:read/></ef:action-list></ef:actor></ef:acl-deny>"
                + "<ef:acl-allow><ef:actor id=\"sam\"><ef:read/></ef:actor></ef:acl-allow></ef:acl>"
                + "<ef:acl id=\"owner[who]\"><ef:acl-allow><ef:actor id=\"@who\"><ef:read/></ef:actor></ef:acl-allow></ef:acl>"
                + "<ef:acl id=\"open\"><ef:acl-allow><ef:actor id=\"all\"><ef:read/></ef:actor></ef:acl-allow></ef:acl>"
                + "<ef:acl id=\"staff-only\"><ef:acl-allow><ef:actor id=\"staff\"><ef:read/></ef:actor></ef:acl-allow></ef:acl>"
                + extra + "</ef:acl-list></ef:authorization>").getBytes(StandardCharsets.UTF_8));
        // a later time than the cached one, whatever the file system's time resolution
        Files.setLastModifiedTime(xconf, FileTime.fromMillis(System.currentTimeMillis() + 60000));
    }

    static boolean read(String select, String priority, String user) {
        return manager.check(new ApplyACLInfo(select, "simple", priority), user, "read");
    }

    @Test
    void anAdminPassesAdminOnlyAndAnotherUserIsRefused() throws Exception {
        AuthorizationChecks.checkAdminAuthorization(new User("efadmin"), "execute");
        assertThrows(UnauthorizedOperationException.class,
                () -> AuthorizationChecks.checkAdminAuthorization(new User("bob"), "execute"));
        assertTrue(read("admin-only, view-all-spoolers, manage-all-spoolers", "allow", "efadmin"));
        assertTrue(read("allow-to[vdi:admin], admin-only", "allow", "vdi:admin"));
        assertFalse(read("allow-to[vdi:admin], admin-only", "allow", "bob"));
    }

    @Test
    void aServiceInsideAdminOnlyRunsForAnAdminOnly() throws Exception {
        String refused = run("bob");
        assertTrue(refused.contains("You can not access the service \"Hello\""), refused);
        String ran = run("efadmin");
        assertTrue(ran.contains("hello from acltest") && !ran.contains("ef:error"), ran);
    }

    static String run(String user) throws Exception {
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class)
                .getService(portal.getEfRoot().resolve("plugins/acltest/WEBAPP/acltest.xml").toString(), "//acltest/hello");
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            env.getRequest().setParameter("_uri", "//acltest/hello");
            return XMLUtils.nodeToString(portal.locate(RaldaNor.class).execute("//acltest/hello", env.getRequest()));
        }
    }

    @Test
    void prioritiesParametersNestedActorsAndEveryoneGiveWhatTheRulesSay() {
        // deny priority: allowed and not denied; "sam" is a team member through "sub", but denied
        assertTrue(read("deny-first", "deny", "ann"));
        assertTrue(read("deny-first", "deny", "sue"));
        assertFalse(read("deny-first", "deny", "sam"));
        assertFalse(read("deny-first", "deny", "bob"));
        // allow priority, set before ef:info: allowed unless denied and not also allowed
        assertTrue(read("allow-first", "deny", "bob"));
        assertFalse(read("allow-first", "deny", "sue"));
        assertTrue(read("allow-first", "deny", "sam"));
        assertEquals("all but the team", manager.getDatabase().getACL("allow-first").getDescription());
        // the call's parameter stands for @who; a wrong number of parameters refuses
        assertTrue(read("owner[ann]", "deny", "ann"));
        assertFalse(read("owner[ann]", "deny", "bob"));
        assertFalse(read("owner", "deny", "ann"));
        assertTrue(read("open", "deny", "anybody"));
        // the apply-acl priority: deny needs every ACL (and an unknown one refuses), allow one of them
        assertTrue(read("open, deny-first", "deny", "ann"));
        assertFalse(read("open, deny-first", "deny", "bob"));
        assertTrue(read("open, deny-first", "allow", "bob"));
        assertFalse(read("deny-first, no-such-acl", "deny", "ann"));
        assertTrue(read("deny-first, no-such-acl", "allow", "ann"));
    }

    @Test
    void applyAclKeepsOnlyTheBlocksAndBranchesTheUserMayRead() throws Exception {
        assertEquals("[a, b, e]", page("efadmin"));
        assertEquals("[c, e]", page("ann"));
        assertEquals("[d]", page("bob"));
    }

    static String page(String user) throws Exception {
        Document page = Utils.locate(DocParser.class).parse(new InputSource(new StringReader("<page " + EF + ">"
                + "<ef:apply-acl select=\"admin-only\"><a/></ef:apply-acl>"
                + "<ef:choose-acl><ef:when-acl select=\"admin-only\"><b/></ef:when-acl><ef:when-acl select=\"deny-first\">"
                + "<c/></ef:when-acl><ef:otherwise><d/></ef:otherwise></ef:choose-acl>"
                + "<ef:apply-acl select=\"no-such-acl, open\" priority=\"allow\"><ef:apply-acl select=\"deny-first\" "
                + "priority=\"allow\"><e/></ef:apply-acl><ef:apply-acl select=\"admin-only\"><e/></ef:apply-acl></ef:apply-acl>"
                + "</page>")));
        NodeList left = manager.applyACL(page, user, "plugins/acltest").getDocumentElement().getChildNodes();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < left.getLength(); i++) {
            names.add(left.item(i).getNodeName());
        }
        return names.toString();
    }

    @Test
    void theStatusListsTheLoadedFilesAndTheFaultyOneAndTheOsGroupMembers() throws Exception {
        assertTrue(read("staff-only", "deny", "olga"));
        assertFalse(read("staff-only", "deny", "ann"));
        assertTrue(read("night-only", "deny", "nina"));
        assertFalse(read("night-only", "deny", "olga"));
        Element status = manager.getAclStatus();
        String shown = XMLUtils.nodeToString(status);
        assertTrue(locations(status, "ef:acl-document").contains(portal.getEfRoot().resolve("conf/authorization.xconf")
                .toString()), shown);
        assertTrue(locations(status, "ef:acl-document").contains(xconf.toString()), shown);
        assertTrue(shown.contains(">efadmin</ef:acl-member>") && shown.contains(">olga</ef:acl-member>"), shown);
        assertTrue(locations(status, "ef:error").contains(portal.getEfRoot()
                .resolve("plugins/acltest-faulty/conf/authorization.xconf").toString()), shown);
    }

    static List<String> locations(Element status, String tag) {
        NodeList elements = status.getElementsByTagName(tag);
        List<String> locations = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            locations.add(((Element) elements.item(i)).getAttribute("location"));
        }
        return locations;
    }

    @Test
    void anEditedFileIsReloaded() throws Exception {
        assertFalse(read("later", "deny", "ann"));
        writeXconf("<ef:acl id=\"later\"><ef:acl-allow><ef:actor id=\"ann\"><ef:read/></ef:actor></ef:acl-allow></ef:acl>");
        long end = System.currentTimeMillis() + 10000;
        while (!read("later", "deny", "ann") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(read("later", "deny", "ann"));
        assertTrue(read("deny-first", "deny", "ann"));
    }

    @Test
    void aFileEditedIntoMalformedXmlKeepsItsRules() throws Exception {
        assertTrue(read("open", "deny", "anybody"));
        Files.write(xconf, "<ef:authorization".getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(xconf, FileTime.fromMillis(System.currentTimeMillis() + 120000));
        try {
            // past the file timestamp cache (2 s), the check reloads the file and fails to parse it
            Thread.sleep(2500);
            assertTrue(read("open", "deny", "anybody"));
        } finally {
            writeXconf("");
        }
    }
}
