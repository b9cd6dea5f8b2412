/*
 * Drives the config manager's SDF services end to end as admin users and checks what they write to
 * disk. run resolves a service from the plug-in's config-manager.xml, fills a synthesized request
 * with the URI and the name/value options, executes it, and returns either the whole error
 * document or the output text. param runs the load service as alice and picks one parameter by
 * name, so every read sees what the last save wrote. The portal and the conf directory are shared
 * by all tests. Because removeOverride deletes the global server.conf before each test, a save in
 * one test never changes the values another test expects.
 */
package com.ef.configmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The config manager scriptlets run through their SDF behind the licence check, on the shipped
 * schema of server.conf; "alice" and "bob" pass admin-only.
 */
class ConfigManagerTest {

    /**
     * Started once for the class and closed only in stop; every service call goes through it.
     */
    static Portal portal;
    /**
     * Directory beside the EF root where saves write overrides, under raldanor/server.conf.
     */
    static Path conf;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        // resolveSibling puts conf next to the EF root, not inside it.
        conf = portal.getEfRoot().resolveSibling("conf");
        // Every service below runs as one of these two users, so both must pass admin-only.
        portal.layAdmins("alice", "bob");
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** No global override of server.conf: each test starts from the shipped file. */
    @BeforeEach
    void removeOverride() throws Exception {
        // deleteIfExists, not delete, so a test that saved nothing leaves no file behind and the
        // next one does not fail.
        Files.deleteIfExists(conf.resolve("raldanor/server.conf"));
    }

    /** Runs a service of the plug-in SDF as the user and returns the text of its output. */
    static String run(String user, String uri, String... options) throws Exception {
        // The service is found by the absolute path of the SDF and the URI, so the SDF is read
        // from the test EF root.
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class)
                .getService(portal.getEfRoot().resolve("plugins/config-manager/WEBAPP/config-manager.xml").toString(), uri);
        // The environment is closed after each call, so every call starts from a fresh request
        // bound to this user.
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user), info)) {
            env.getRequest().setParameter("_uri", uri);
            // Options are read in pairs, name then value: ("filename", "server.conf", "plugin",
            // "raldanor") sets two parameters. An odd count throws at options[i + 1].
            for (int i = 0; i < options.length; i += 2) {
                env.getRequest().setParameter(options[i], options[i + 1]);
            }
            Node result = portal.locate(RaldaNor.class).execute(uri, env.getRequest());
            // If an ef:error appears anywhere, the whole document is returned, so a failed call
            // shows its error in the assertion or in the JSON parse failure instead of an empty
            // text.
            return XMLUtils.getFirstElementByTagName(result, "ef:error") != null ? XMLUtils.nodeToString(result)
                    : XMLUtils.getEfOutputText(result);
        }
    }

    static JSONObject param(String name) throws Exception {
        // Each call reloads all parameters, so it reflects the latest save; the lookup is a linear
        // scan by name.
        JSONArray params = new JSONObject(run("alice", "//config-manager/load")).getJSONArray("parameters");
        for (int i = 0; i < params.length(); i++) {
            if (name.equals(params.getJSONObject(i).getString("name"))) {
                return params.getJSONObject(i);
            }
        }
        // A name missing from the load fails the test rather than returning null.
        throw new AssertionError(name + " not loaded");
    }

    @Test
    void savesTheFirstOverrideAndTracksTheRestart() throws Exception {
        JSONObject user = param("ef.db.admin.name");
        // With the override deleted, the shipped value is effective and the global value is empty.
        assertEquals("raldanor", user.getString("effectiveValue"));
        assertEquals("", user.getString("globalConfValue"));

        // The change mirrors a loaded parameter: uid from load, previousValue the shipped
        // effective value, and restartRequired "server", which previous.changes later reports as
        // pendingRestart.
        JSONObject change = new JSONObject().put("uid", user.getString("uid")).put("name", "ef.db.admin.name")
                .put("type", "STRING").put("configFile", "server.conf").put("plugin", "raldanor")
                .put("previousValue", "raldanor").put("newValue", "efadmin").put("restartRequired", "server");
        JSONObject saved = new JSONObject(run("alice", "//config-manager/save", "configuration",
                new JSONObject().put("changes", new JSONArray().put(change)).toString()));
        assertEquals("Saved", saved.getString("message"));
        // The override holds only the changed key, not a copy of the shipped file.
        assertEquals("ef.db.admin.name=efadmin", Files.readString(conf.resolve("raldanor/server.conf")).trim());
        user = param("ef.db.admin.name");
        assertEquals("efadmin", user.getString("effectiveValue"));
        // The shipped value stays visible as pluginConfValue while the override becomes effective.
        assertEquals("raldanor", user.getString("pluginConfValue"));

        // no server start since the save: the change waits for a restart
        JSONObject previous = new JSONObject(run("alice", "//config-manager/previous.changes"));
        assertEquals("server", previous.getString("pendingRestart"));
        assertEquals("efadmin", previous.getJSONArray("pendingAuditFiles").getJSONObject(0)
                .getJSONArray("changes").getJSONObject(0).getString("newValue"));

        // the start command writes the server's PID file: a later start settles the change
        Path pid = Files.createDirectories(portal.getEfRoot().resolveSibling("logs/tomcat")).resolve("catalina.pid");
        Files.writeString(pid, "1");
        // Moved one second ahead so the start counts as later than the save even when both fall in
        // the same second.
        Files.setLastModifiedTime(pid, FileTime.from(Instant.now().plusSeconds(1)));
        previous = new JSONObject(run("alice", "//config-manager/previous.changes"));
        assertEquals("", previous.getString("pendingRestart"));
        assertEquals(0, previous.getJSONArray("pendingAuditFiles").length());
    }

    @Test
    void savedValuesWithAHashOrAnApostropheOnTwoLinesReadBackWhole() throws Exception {
        // Each row is name, type and new value: the password holds a '#', the name an apostrophe
        // and a newline. These are characters a line-based config file could read as a comment or
        // as a line end.
        String[][] values = {{"ef.db.admin.password", "PASSWORD", "pa#ss"}, {"ef.db.admin.name", "STRING", "o'neil\nteam"}};
        JSONArray changes = new JSONArray();
        for (String[] v : values) {
            // The uid is written in the plugin:file:name form here rather than read from load.
            changes.put(new JSONObject().put("uid", "raldanor:server.conf:" + v[0]).put("name", v[0]).put("type", v[1])
                    .put("configFile", "server.conf").put("plugin", "raldanor").put("previousValue", "").put("newValue", v[2]));
        }
        assertEquals("Saved", new JSONObject(run("alice", "//config-manager/save", "configuration",
                new JSONObject().put("changes", changes).toString())).getString("message"));
        for (String[] v : values) {
            // Each value must come back from load exactly as saved, newline included.
            assertEquals(v[2], param(v[0]).getString("effectiveValue"));
        }
        // files this save's history as applied, so that a save in the same second can write its own
        run("alice", "//config-manager/previous.changes");
    }

    @Test
    void savesAWholeFileOverride() throws Exception {
        // load.file returns the shipped file's text when no override exists.
        assertTrue(run("alice", "//config-manager/load.file", "filename", "server.conf", "plugin", "raldanor")
                .contains("ef.db.driver=org.apache.derby.jdbc.EmbeddedDriver"));
        // content replaces the whole file, not single keys.
        JSONObject saved = new JSONObject(run("alice", "//config-manager/save.file", "filename", "server.conf",
                "plugin", "raldanor", "content", "ef.db.driver=org.example.Driver\n"));
        assertEquals("saved", saved.getString("status"));
        // The saved text is returned byte for byte, trailing newline included.
        assertEquals("ef.db.driver=org.example.Driver\n",
                run("alice", "//config-manager/load.file", "filename", "server.conf", "plugin", "raldanor"));
        // The parameter view agrees with the file just written.
        assertEquals("org.example.Driver", param("ef.db.driver").getString("effectiveValue"));
    }

    @Test
    void validatesWithTheSchemaValidator() throws Exception {
        // The validation object comes from load and is sent back with only its value changed, so
        // the validator declared for ef.db.url in the schema is used.
        JSONObject validation = param("ef.db.url").getJSONObject("validation");
        JSONObject ok = new JSONObject(run("alice", "//config-manager/validate", "validation",
                validation.put("value", "jdbc:derby:/tmp/db").toString()));
        assertTrue(ok.getBoolean("success"));
        // put overwrites the earlier value in the same object, so this call sends only the
        // non-JDBC value.
        JSONObject refused = new JSONObject(run("alice", "//config-manager/validate", "validation",
                validation.put("value", "/tmp/db").toString()));
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getString("error").contains("Not a JDBC URL"));
        assertTrue(new JSONObject(run("alice", "//config-manager/load.layout")).has("sections"));
    }

    @Test
    void locksTheEditorForOneUser() throws Exception {
        // alice takes the lock on editor "main".
        assertTrue(new JSONObject(run("alice", "//config-manager/lock", "editorId", "main")).getBoolean("success"));
        JSONObject seen = new JSONObject(run("bob", "//config-manager/is.locked", "editorId", "main"));
        assertTrue(seen.getBoolean("locked"));
        assertEquals("alice", seen.getString("owner"));
        // bob's attempt fails, and the answer names the current owner.
        JSONObject refused = new JSONObject(run("bob", "//config-manager/lock", "editorId", "main"));
        assertFalse(refused.getBoolean("success"));
        assertEquals("alice", refused.getString("owner"));
        // Only the owner can release the lock.
        assertFalse(new JSONObject(run("bob", "//config-manager/unlock", "editorId", "main")).getBoolean("success"));

        assertTrue(new JSONObject(run("alice", "//config-manager/unlock", "editorId", "main")).getBoolean("success"));
        assertFalse(new JSONObject(run("bob", "//config-manager/is.locked", "editorId", "main")).getBoolean("locked"));
        // Once the lock is free, bob gets it without force.
        assertTrue(new JSONObject(run("bob", "//config-manager/lock", "editorId", "main", "force", "false"))
                .getBoolean("success"));
    }
}
