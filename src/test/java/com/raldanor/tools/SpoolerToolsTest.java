package com.raldanor.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.SpoolerFileMapStore;
import com.raldanor.server.spoolers.SpoolerObjectInputStream;
import com.raldanor.test.Portal;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The spooler tools run as child JVMs (to prove that they exit) on a repository that the portal's
 * own spooler map store wrote: spoolers of ann (whose owner has session settings) and bob.
 */
class SpoolerToolsTest {

    static final String SDF = "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"tools\">"
            + "<ef:service id=\"touch\"><ef:action id=\"submit\">touch out.txt; echo '&lt;a/&gt;'</ef:action></ef:service>"
            + "</ef:agent>";

    static Portal portal;
    static File repository;
    static String annDir;
    static String bobDir;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        Path dir = Files.createDirectories(portal.getEfRoot().resolve("plugins/tools/WEBAPP"));
        String sdf = Files.write(dir.resolve("tools.xml"), SDF.getBytes(StandardCharsets.UTF_8)).toString();
        Spooler ann = run(sdf, "ann");
        ann.getUser().addSessionSetting("MOOD", "calm");
        Spooler bob = run(sdf, "bob");
        SpoolerFileMapStore store = new SpoolerFileMapStore();
        store.store(ann.getURI(), ann);
        store.store(bob.getURI(), bob);
        repository = Utils.getRepositoryDir();
        annDir = ann.getWorkingDirectory().getPath();
        bobDir = bob.getWorkingDirectory().getPath();
    }

    @AfterAll
    static void stop() throws Exception {
        portal.close();
    }

    /** Runs the service as the user and returns the spooler it ran in. */
    static Spooler run(String sdf, String user) throws Exception {
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user),
                portal.locate(ServiceDefinitionStore.class).getService(sdf, "//tools/touch"))) {
            env.getRequest().setParameter("_uri", "//tools/touch");
            portal.locate(RaldaNor.class).execute("//tools/touch", env.getRequest());
            return portal.locate(SpoolerRepository.class)
                    .getSpooler((String) env.getRequest().getAttribute("EF_SPOOLER_URI"));
        }
    }

    /** Runs the tool's main() in a child JVM and returns its exit code followed by its output. */
    static String tool(Class<?> tool, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        for (String root : new String[] { "EF_ROOT", "EF_CONF_ROOT", "EF_DATA_ROOT", "EF_LOGDIR" }) {
            command.add("-D" + root + "=" + System.getProperty(root));
        }
        command.add(tool.getName());
        command.addAll(Arrays.asList(args));
        File out = new File(repository.getParentFile(), tool.getSimpleName() + ".out");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(exited, tool + " did not exit: " + output);
        return process.exitValue() + "\n" + output;
    }

    /** @return the file of a spooler directory in a repository (user/spooler under the repository) */
    static File file(File repository, String dir) {
        Path path = Paths.get(dir);
        return repository.toPath().resolve(path.getParent().getParent().relativize(path)).toFile();
    }

    static User owner(File file) throws Exception {
        try (ObjectInputStream in = new SpoolerObjectInputStream(new FileInputStream(file))) {
            return new DefaultSpoolerFactory(null).create(in).getUser();
        }
    }

    @Test
    void theDumperPrintsEachSpoolerAndWithVTheUserGuestsAndSerialIds() throws Exception {
        String dump = tool(SpoolerDumper.class, repository.getPath());
        assertTrue(dump.startsWith("0\n"), dump);
        for (String line : new String[] { "Owner is 'ann'", "Owner is 'bob'", "Working directory is '" + annDir + "'",
                "Working directory is '" + bobDir + "'", "Type is 'data'", "Created on '", "Can live? true",
                "EF_SPOOLER_HIDDEN is 'false'" }) {
            assertTrue(dump.contains(line), line + " in " + dump);
        }
        assertFalse(dump.contains("GUESTS"), dump);

        String verbose = tool(SpoolerDumper.class, "-v", repository.getPath());
        assertTrue(verbose.startsWith("0\n"), verbose);
        for (String line : new String[] { "User is 'ann'", "User is 'bob'", "GUESTS",
                "com.raldanor.common.User = '4140949133758257500'" }) {
            assertTrue(verbose.contains(line), line + " in " + verbose);
        }
    }

    @Test
    void withoutARepositoryPathTheToolsPrintTheirUsage() throws Exception {
        String dump = tool(SpoolerDumper.class, "-v");
        assertTrue(dump.startsWith("1\nUsage: SpoolerDumper [-v]"), dump);
        String purge = tool(SpoolerPurger.class, repository.getPath());
        assertTrue(purge.startsWith("1\nWrong input parameters"), purge);
    }

    @Test
    void thePurgerRewritesTheSpoolersWithSessionSettingsWithoutThem() throws Exception {
        File purged = new File(repository.getParentFile(), "purged");
        String purge = tool(SpoolerPurger.class, repository.getPath(), purged.getPath());
        assertTrue(purge.startsWith("0\n") && purge.contains("was re-written to (" + purged), purge);

        assertTrue(file(purged, annDir).isFile() && owner(file(purged, annDir)).getSessionSettings().isEmpty());
        assertEquals("calm", String.valueOf(owner(file(repository, annDir)).getSessionSettings().get("MOOD")));
        // bob had no session settings: his file stays as it was, and the new repository holds ann's only
        assertTrue(file(repository, bobDir).isFile());
        assertFalse(file(purged, bobDir).exists());

        String dump = tool(SpoolerDumper.class, purged.getPath());
        assertTrue(dump.startsWith("0\n") && dump.contains("Owner is 'ann'") && !dump.contains("bob"), dump);
    }
}
