/*
 * Checks the user-group-manager services that record users at login, read them, edit their groups
 * and remove them, one namespace at a time. start writes an authorization file that loads actors
 * from ugm:/lab and grants manage-users to lab:admin. Giving a lab user the group admin therefore
 * changes what that user may call. run executes a service as a user. users flattens a result into
 * a sorted map for whole-map asserts, and refused detects the access-denied message. waitFor
 * polls, because group changes reach the ACL asynchronously. Each test uses its own namespaces
 * (team, north/south, lab), so they do not see each other's users.
 */
package com.ef.usergroupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The user-group manager scriptlets run through the plug-in's SDF on embedded Derby, behind the
 * licence check. "efadmin" passes admin-only (shipped authorization.xconf); the test's own ACL file
 * gives manage-users to the group "admin" of namespace "lab", loaded from the store.
 */
class UserGroupManagerScriptletsTest {

    static final String SDF = "plugins/user-group-manager/WEBAPP/user-group-manager.xml";

    static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        Path acl = Files.createDirectories(portal.getEfRoot().resolveSibling("conf/raldanor"));
        // Placed in conf/raldanor beside the EF root. It grants read, write and execute on
        // manage-users to actor lab:admin, a group loaded from namespace lab of the store.
        Files.write(acl.resolve("authorization.xconf"), ("<ef:authorization xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">"
                + "<ef:acl-actor-list><ef:acl-load-actors uri=\"ugm:/lab\"/></ef:acl-actor-list><ef:acl-list>"
                + "<ef:acl id=\"manage-users\"><ef:acl-allow><ef:actor id=\"lab:admin\"><ef:read/><ef:write/><ef:execute/>"
                + "</ef:actor></ef:acl-allow></ef:acl></ef:acl-list></ef:authorization>").getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    static Node run(String user, String service, String... options) throws Exception {
        // For example service "list.users" gives //user-group-manager/list.users, found in the
        // plug-in's SDF.
        String uri = "//user-group-manager/" + service;
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class).getService(portal.getEfRoot().resolve(SDF).toString(), uri);
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            env.getRequest().setParameter("_uri", uri);
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            return portal.locate(RaldaNor.class).execute(uri, env.getRequest());
        }
    }

    /** The users of a result as "userName" to "realName|groups|isAdmin" (or "nameSpace" when that is all). */
    static Map<String, String> users(Node result) throws Exception {
        // Fails at once on any EF error, with the serialized result as the message. A Document
        // result is unwrapped to its root element before searching the UserGroupManager namespace
        // for user elements.
        assertNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        Map<String, String> users = new TreeMap<>();
        NodeList list = (result instanceof Element ? (Element) result : ((Document) result).getDocumentElement())
                .getElementsByTagNameNS("http://www.raldanor.com/2014/UserGroupManager", "user");
        for (int i = 0; i < list.getLength(); i++) {
            Element user = (Element) list.item(i);
            // With a realName attribute the value is "realName|groups|isAdmin", for example ann
            // gives "Ann||false". Without one, as user.exists returns, it is just the namespace,
            // for example "team".
            users.put(user.getAttribute("userName"), user.hasAttribute("realName") ? user.getAttribute("realName") + "|"
                    + user.getAttribute("groups") + "|" + user.getAttribute("isAdmin") : user.getAttribute("nameSpace"));
        }
        return users;
    }

    static boolean refused(Node result) throws Exception {
        // Refusal is recognised by its message text in the serialized result.
        return XMLUtils.nodeToString(result).contains("You can not access the service");
    }

    @Test
    void recordsUsersAtLoginAndReadsThem() throws Exception {
        // efadmin comes back as "Admin|admin|true": the administrator gets group admin and isAdmin
        // true at login.
        run("efadmin", "login", "namespace", "team", "realName", "Admin");
        run("ann", "login", "namespace", "team", "realName", "Ann");
        // a regular user does not choose his groups
        run("bob", "login", "namespace", "team", "groupNames", "admin, ops");

        // bob's requested groups "admin, ops" are dropped, so his groups are empty and he has no
        // realName.
        assertEquals(Map.of("efadmin", "Admin|admin|true", "ann", "Ann||false", "bob", "||false"),
                users(run("efadmin", "list.users", "namespace", "team")));
        assertEquals(Map.of("ann", "Ann||false"), users(run("efadmin", "get.user", "namespace", "team", "userName", "ann")));
        // user.exists searches the comma-separated namespaces and names the one holding bob. An
        // unknown user gives "User not found." instead.
        assertEquals(Map.of("bob", "team"), users(run("efadmin", "user.exists", "namespaces", "lab, team", "userName", "bob")));
        assertTrue(XMLUtils.nodeToString(run("efadmin", "user.exists", "namespaces", "team", "userName", "zed"))
                .contains("User not found."));
        // ann is a regular user, so list.users is refused.
        assertTrue(refused(run("ann", "list.users", "namespace", "team")));
    }

    @Test
    void editsSetsGroupsAndRemovesUsersOfOneNamespace() throws Exception {
        // The same three users log into both namespaces; the asserts on south show that edits to
        // north leave them alone.
        for (String namespace : new String[] { "north", "south" }) {
            run("cid", "login", "namespace", namespace, "realName", "Cid");
            run("dan", "login", "namespace", namespace);
            run("efadmin", "login", "namespace", namespace);
        }
        // The new groups are stored as given, "dev,ops", and cid in south keeps "Cid" and no
        // groups.
        run("efadmin", "edit.user", "namespace", "north", "userName", "cid", "newRealName", "Cid Smith", "newGroups", "dev,ops");
        assertEquals("Cid Smith|dev,ops|false", users(run("efadmin", "get.user", "namespace", "north", "userName", "cid")).get("cid"));
        assertEquals("Cid||false", users(run("efadmin", "get.user", "namespace", "south", "userName", "cid")).get("cid"));

        // Replaces group ops with qa for each newline-separated user and keeps other groups: cid
        // goes from "dev,ops" to "dev,qa", and dan, who had none, gets "qa".
        run("efadmin", "set.users.to.common.groups", "namespace", "north", "userNames", "cid\ndan", "oldGroups", "ops",
                "newGroups", "qa");
        Map<String, String> north = users(run("efadmin", "list.users", "namespace", "north"));
        assertEquals("Cid Smith|dev,qa|false", north.get("cid"));
        assertEquals("|qa|false", north.get("dan"));

        // administrators and the caller are kept
        run("efadmin", "remove.users", "namespace", "north", "userNames", "dan\nefadmin");
        // Only dan is removed from north, and south still holds all three users.
        assertEquals(Set.of("cid", "efadmin"), users(run("efadmin", "list.users", "namespace", "north")).keySet());
        assertEquals(3, users(run("efadmin", "list.users", "namespace", "south")).size());
    }

    @Test
    void aGroupOfTheStoreIsAnActorThatFollowsItsMembers() throws Exception {
        run("eve", "login", "namespace", "lab");
        run("fay", "login", "namespace", "lab");
        // Newly logged-in lab users have no group, so the manage-users ACL refuses them.
        assertTrue(refused(run("eve", "list.users", "namespace", "lab")));

        // Once eve is in group admin she becomes a lab:admin member, and her access turns on after
        // the event arrives. fay stays refused, and emptying eve's groups revokes it again.
        run("efadmin", "edit.user", "namespace", "lab", "userName", "eve", "newGroups", "admin");
        assertTrue(waitFor(() -> !refused(run("eve", "list.users", "namespace", "lab"))));
        assertTrue(refused(run("fay", "list.users", "namespace", "lab")));

        run("efadmin", "edit.user", "namespace", "lab", "userName", "eve", "newGroups", "");
        assertTrue(waitFor(() -> refused(run("eve", "list.users", "namespace", "lab"))));
    }

    /**
     * A boolean check allowed to throw checked exceptions, since run throws Exception, which
     * BooleanSupplier would not allow.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Membership events reach the ACL on the event bus's thread: waits up to 10 s. */
    static boolean waitFor(Check check) throws Exception {
        // 100 tries of 100 ms; on timeout it returns false, so the caller's assertTrue fails with
        // a plain assertion.
        for (int i = 0; i < 100; i++) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
