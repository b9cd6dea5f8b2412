/*
 * Runs the installer's Ant tasks through a real Ant Project. Each test creates a task with task(),
 * which registers the class under its simple name in the project initialised before each test. The
 * test sets attributes through the setters and calls perform, then reads back the properties or
 * files the task produced. One test loads an example build file from the classpath and checks
 * every property it computes. Because these tasks replace the locator held in the static Utils,
 * the class reads that field by reflection before all tests and puts it back afterwards.
 */
package com.raldanor.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.utils.ServiceLocator;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.util.ServerInfo;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DirSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the Ant tasks through Ant's Project API.
 */
class AntTasksTest {

    /**
     * The value read from Utils.itsLocator. It may be null if no earlier test set one, and it is
     * restored as found.
     */
    private static Object savedLocator;

    @TempDir
    Path dir;

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh Project,
     * initialised by initProject.
     */
    private final Project project = new Project();

    /** RaldaNorTask installs its locator in the static Utils: put back the one other tests set. */
    @BeforeAll
    static void saveLocator() throws Exception {
        // The field is private, so it is read through reflection with setAccessible.
        Field field = Utils.class.getDeclaredField("itsLocator");
        field.setAccessible(true);
        savedLocator = field.get(null);
    }

    @AfterAll
    static void restoreLocator() {
        Utils.setServiceLocator((ServiceLocator) savedLocator);
    }

    @BeforeEach
    void initProject() {
        project.init();
    }

    @SuppressWarnings("unchecked")
    private <T extends Task> T task(Class<T> type) {
        project.addTaskDefinition(type.getSimpleName(), type);
        return (T) project.createTask(type.getSimpleName());
    }

    @Test
    void exampleBuildFileRunsTheTasks() throws Exception {
        // Passes the test JVM's class path as raldanor.classpath for the build file to resolve its
        // task classes.
        project.setProperty("raldanor.classpath", System.getProperty("java.class.path"));
        ProjectHelper.configureProject(project, new File(getClass().getResource("/ant/example-build.xml").toURI()));
        project.executeTarget(project.getDefaultTarget());

        // MemAvailable is given in kB in /proc/meminfo, so this test depends on Linux.
        String memAvailable = Files.readAllLines(Path.of("/proc/meminfo")).stream()
                .filter(l -> l.startsWith("MemAvailable")).findFirst().get().split("\\s+")[1];
        // The expected server memory is a third of available memory in MB, clamped to 1024..3072.
        // For example, 6291456 kB gives 6291456/1024/3 = 2048, and 2 GB gives 682, which is raised
        // to 1024.
        int target = Math.min(Math.max(Integer.parseInt(memAvailable) / 1024 / 3, 1024), 3072);
        int server = Integer.parseInt(project.getProperty("server.mem"));
        // The server value must be one of the 512-step sizes keyed below, so 256 allows half a
        // step either side of the exact third.
        assertTrue(Math.abs(server - target) <= 256, server + " for " + target);
        // Agent memory follows the server size: 1024 and 1536 give 512, 2048 and 2560 give 768,
        // and 3072 gives 1024. A server size outside the map yields null and fails.
        assertEquals(Map.of(1024, 512, 1536, 512, 2048, 768, 2560, 768, 3072, 1024).get(server),
                Integer.valueOf(project.getProperty("agent.mem")));
        assertEquals("pbs,slurm,dcvsm", project.getProperty("jm.all"));
        assertEquals("pbs", project.getProperty("jm.linux"));
        assertEquals("", project.getProperty("jm.windows"));
        assertEquals("dcvsm", project.getProperty("jm.delegates"));
        assertEquals("${EF_ROOT}/conf/server.conf", project.getProperty("conf.path"));
        // This is the same value that addTomcatUsers stores for the password secret in the later
        // test.
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", project.getProperty("admin.hash"));
        assertEquals(System.getProperty("java.version"), project.getProperty("found.java.version"));
    }

    @Test
    void getPropertyAsksAChildJvmAndRefusesUnknownNames() {
        GetProperty vendor = task(GetProperty.class);
        // The value of java.vendor is read from a child JVM at the java home given, which here is
        // the test JVM's own.
        vendor.setName("java.vendor");
        vendor.setJavaHome(System.getProperty("java.home"));
        vendor.setProperty("vendor");
        vendor.perform();
        assertEquals(System.getProperty("java.vendor"), project.getProperty("vendor"));

        GetProperty host = task(GetProperty.class);
        host.setName("hostname");
        // For hostname, the task gives back the host name set on it.
        host.setHostName("localhost");
        host.setProperty("host");
        host.perform();
        assertEquals("localhost", project.getProperty("host"));

        GetProperty tomcat = task(GetProperty.class);
        tomcat.setName("tomcat.version");
        tomcat.setProperty("tomcat");
        tomcat.perform();
        // tomcat.version must equal what the Tomcat library on the test classpath reports.
        assertEquals(ServerInfo.getServerInfo(), project.getProperty("tomcat"));

        GetProperty unknown = task(GetProperty.class);
        unknown.setName("user.home");
        unknown.setProperty("home");
        // A name outside the set the task accepts fails the build, and the message names the
        // property.
        assertTrue(assertThrows(BuildException.class, unknown::perform).getMessage().contains("user.home"));
    }

    @Test
    void findGroupIdRunsIdForTheUser() {
        FindGroupId gid = task(FindGroupId.class);
        // Relies on id on a Unix host, where root's group id is 0.
        gid.setUsername("root");
        gid.setOutputproperty("gid");
        gid.perform();
        assertEquals("0", project.getProperty("gid"));
    }

    @Test
    void jacksumWritesTheListAndVerificationFailsOnAChangedFile() throws Exception {
        // The tree has signed/sub/a.txt to list and signed/skip/c.txt, which the dirset below
        // excludes.
        Path signed = Files.createDirectories(dir.resolve("signed/sub"));
        Files.writeString(signed.resolve("a.txt"), "a");
        Files.createDirectories(dir.resolve("signed/skip"));
        Files.writeString(dir.resolve("signed/skip/c.txt"), "c");
        File list = dir.resolve("list.jacksum").toFile();

        Jacksum write = task(Jacksum.class);
        write.setSignDir(dir.resolve("signed").toFile());
        write.setOutput(list);
        DirSet skip = new DirSet();
        skip.setProject(project);
        skip.setDir(dir.resolve("signed").toFile());
        // Excludes are relative to the dirset's directory, so "skip" removes signed/skip.
        skip.setExcludes("skip");
        write.addDirset(skip);
        write.perform();
        String written = Files.readString(list.toPath());
        // Listed paths are relative to the sign directory, so sub/a.txt appears and c.txt does
        // not.
        assertTrue(written.contains("sub/a.txt") && !written.contains("c.txt"), written);

        Jacksum verify = task(Jacksum.class);
        verify.setVerify(true);
        verify.setFileList(list);
        // Verifying the unchanged tree must finish without a BuildException.
        verify.perform();

        // Changing a.txt's content makes its listed checksum wrong, so the next verification must
        // fail.
        Files.writeString(signed.resolve("a.txt"), "changed");
        Jacksum again = task(Jacksum.class);
        again.setVerify(true);
        again.setFileList(list);
        assertThrows(BuildException.class, again::perform);
    }

    @Test
    void addTomcatUsersAddsTheUserWithADigestedPassword() throws Exception {
        Path users = dir.resolve("tomcat-users.xml");
        // Starts with one user, so the added user must be the second user element.
        Files.writeString(users, "<tomcat-users><user username=\"admin\" password=\"x\" roles=\"admin\"/></tomcat-users>");
        AddTomcatUsers add = task(AddTomcatUsers.class);
        add.setSrc(users.toFile());
        add.setUsername("bob");
        add.setPassword("secret");
        add.perform();
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(users.toFile())
                .getElementsByTagName("user");
        assertEquals(2, entries.getLength());
        Element bob = (Element) entries.item(1);
        assertEquals("bob", bob.getAttribute("username"));
        // The stored password is the digest, equal to admin.hash in the build-file test, not the
        // plain text.
        assertEquals("e53e230f35ee1f058832fec639bce320e95a6ebf", bob.getAttribute("password"));
    }

    @Test
    void checkPasswordStoresTheCheckerExitValue() throws Exception {
        // stand-in for the host's checkpw: reads user NUL password NUL, accepts the pair in passwd
        Path checker = dir.resolve("checkpw");
        // grep -qxF matches the whole line "user:pass" as fixed text in the passwd file beside the
        // script, and exits 0 on a match and 1 otherwise.
        Files.writeString(checker, "IFS= read -r -d '' user; IFS= read -r -d '' pass\n"
                + "grep -qxF \"$user:$pass\" \"$(dirname \"$0\")/passwd\"\n");
        Files.writeString(dir.resolve("passwd"), "bob:secret\n");
        // Each pair gives the password to send and the property that receives the exit value.
        for (String[] run : new String[][] { { "secret", "good" }, { "wrong", "bad" } }) {
            CheckPasswordTask check = task(CheckPasswordTask.class);
            // The checker runs through /bin/bash given as the wrapper script.
            check.setWrapperScript("/bin/bash");
            check.setCheckPassword(checker.toString());
            check.setEfadmin("efadmin");
            check.setUsername("bob");
            check.setPassword(run[0]);
            check.setProperty(run[1]);
            check.perform();
        }
        assertEquals("0", project.getProperty("good"));
        assertEquals("1", project.getProperty("bad"));
    }

    @Test
    void validateLicenseRefusesMissingAndInvalidFiles() throws Exception {
        ValidateLicense missing = task(ValidateLicense.class);
        missing.setPath(dir.resolve("license.ef").toFile());
        // A missing file gets this exact message.
        assertEquals("The license file does not exist or is not readable",
                assertThrows(BuildException.class, missing::perform).getMessage());

        Path invalid = dir.resolve("invalid.ef");
        Files.writeString(invalid, "not a license");
        ValidateLicense check = task(ValidateLicense.class);
        check.setPath(invalid.toFile());
        String message = assertThrows(BuildException.class, check::perform).getMessage();
        // Only the start of the message, with the path, is fixed. The reason that follows comes
        // from the validator.
        assertTrue(message.startsWith("The license file " + invalid), message);
    }

}
