/*
 * Exercises the user and group manager against an embedded Derby database in a temporary directory
 * shared by both tests. Managers come from a factory keyed by namespace and URL. They log users in
 * with groups, edit and remove users, notify listeners, and keep each namespace's users and groups
 * apart. The database is shut down once, after all tests.
 */
package com.quaronia.usergroupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.db.exceptions.DBException;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserGroupManagerTest {

    /**
     * Static so that one database serves every test; each test uses its own namespace.
     */
    @TempDir
    static Path dir;
    static String url;

    @BeforeAll
    static void database() {
        url = "jdbc:derby:" + dir.resolve("ugm");
    }

    @AfterAll
    static void shutdown() {
        // Managers are disposed before the shutdown request, which uses the same URL with
        // ;shutdown=true appended.
        UserGroupManagerFactory.disposeAll();
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a clean shutdown as an exception.
        }
    }

    /**
     * Maps each group's full name, such as apps:ops, to its user names. The TreeMap sorts keys,
     * though map equality in the assertions ignores order anyway.
     */
    private static Map<String, List<String>> members(List<Group> groups) {
        Map<String, List<String>> members = new TreeMap<>();
        for (Group group : groups) {
            members.put(group.getFullName(), group.getUserNames());
        }
        return members;
    }

    @Test
    void storesUsersInGroupsPerNamespaceAndTellsListeners() throws Exception {
        UserGroupManager apps = UserGroupManagerFactory.createUserGroupManager("apps", url, null, null);
        // A second call with the same namespace and URL returns the very same instance.
        assertSame(apps, UserGroupManagerFactory.createUserGroupManager("apps", url, null, null));
        BlockingQueue<UserGroupEvent> events = new LinkedBlockingQueue<>();
        apps.addEventListener(events::add);

        apps.loginUser("alice", "Alice", List.of("dev"), false);
        // Waits up to five seconds for the login event; if none arrives, poll gives null and the
        // next line fails.
        UserGroupEvent event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("apps", event.getNamespace());
        // A login adds the user to all-users as well as to the requested groups. The groups are
        // sorted so the comparison does not depend on their order.
        assertEquals(List.of("all-users", "dev"), event.getGroups().stream().sorted().toList());

        apps.loginUser("bob", null, List.of(), false);
        apps.addUsersToGroups(List.of("alice", "bob"), List.of("ops"));
        assertEquals(Map.of("apps:all-users", List.of("alice", "bob"), "apps:dev", List.of("alice"),
                "apps:ops", List.of("alice", "bob")), members(apps.listGroups()));
        assertEquals(Map.of("apps:all-users", List.of("alice", "bob"), "apps:ops", List.of("alice", "bob")),
                members(apps.getGroups(List.of("ops", "all-users"))));

        // The same user name in another namespace is another user.
        UserGroupManager vdi = UserGroupManagerFactory.createUserGroupManager("vdi", url, null, null,
                "org.apache.derby.jdbc.EmbeddedDriver");
        vdi.loginUser("alice", "Alice of vdi", List.of("dev"), false);

        // editUser replaces the real name and the group list, so alice ends up in ops only. vdi's
        // alice keeps her own name and groups.
        apps.editUser("alice", "Alice Smith", List.of("ops"));
        assertEquals("Alice Smith", apps.getUser("alice").getRealName());
        assertEquals(List.of("ops"), apps.getUser("alice").getGroups());
        assertEquals("Alice of vdi", vdi.getUser("alice").getRealName());
        assertEquals(List.of("dev"), vdi.getUser("alice").getGroups());

        apps.removeUsers(List.of("alice"));
        assertNull(apps.getUser("alice"));
        assertEquals("bob", apps.listUsers().get(0).getUserName());
        // dev no longer appears once its only member is gone.
        assertEquals(Map.of("apps:all-users", List.of("bob"), "apps:ops", List.of("bob")),
                members(apps.listGroups()));
        assertEquals(Map.of("vdi:all-users", List.of("alice"), "vdi:dev", List.of("alice")),
                members(vdi.listGroups()));
    }

    @Test
    void reportsDatabaseErrorsAsUGMException() throws Exception {
        // A namespace of its own keeps the other test's users out of the empty-list check.
        UserGroupManager ugm = UserGroupManagerFactory.createUserGroupManager("errors", url, null, null);

        // An empty user name is refused with a DBException, and the failed login leaves no user
        // behind.
        DBException exc = assertThrows(DBException.class, () -> ugm.loginUser("", null, List.of("dev"), false));
        assertTrue(exc.getMessage().endsWith("cannot be empty"), exc.getMessage());
        assertTrue(ugm.listUsers().isEmpty());
    }
}
