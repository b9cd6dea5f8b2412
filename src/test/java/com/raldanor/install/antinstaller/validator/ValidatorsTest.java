package com.raldanor.install.antinstaller.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;
import org.tp23.antinstaller.input.Validator;
import org.tp23.antinstaller.page.Page;
import org.tp23.antinstaller.renderer.MessageRenderer;

/**
 * Each validator, called as the installer calls it, accepts a good value and refuses a bad one
 * with its message from the bundle.
 */
class ValidatorsTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** A context whose user answers the prompts with the given lines. */
    private InstallerContext context(String answers) {
        InstallerContext ctx = new InstallerContext(new MessageRenderer(new BufferedReader(new StringReader(answers)),
                new PrintStream(console, true)), dir.resolve("install.log").toString());
        ctx.setInstaller(new Installer(new Page[0]));
        return ctx;
    }

    private void accepts(Validator validator, String value) {
        assertDoesNotThrow(() -> validator.validate(value, context("")));
    }

    /** Refuses the value with the key; returns the message the user sees. */
    private String refuses(Validator validator, String value, String key, InstallerContext ctx) {
        ValidationException e = assertThrows(ValidationException.class, () -> validator.validate(value, ctx));
        assertEquals(key, e.getMessage());
        return validator.getErrorMessage(e, Locale.ENGLISH);
    }

    private String refuses(Validator validator, String value, String key) {
        return refuses(validator, value, key, context(""));
    }

    @Test
    void ports() throws Exception {
        InetAddress local = InetAddress.getLocalHost();
        try (ServerSocket busy = new ServerSocket(0, 50, local)) {
            String port = String.valueOf(busy.getLocalPort());
            assertTrue(refuses(new FreePortValidator(), port, "port.io.error")
                    .startsWith("The port " + port + " cannot be opened on " + local + ": "));
            refuses(new PortValidator(), port, "port.io.error");
        }
        int free;
        try (ServerSocket probe = new ServerSocket(0, 50, local)) {
            free = probe.getLocalPort();
        }
        accepts(new FreePortValidator(), String.valueOf(free));
        assertEquals("The port abc is not a number.", refuses(new PortValidator(), "abc", "port.isnot.number"));
        assertEquals("The port 70000 is out of range (1-65535).", refuses(new PortValidator(), "70000", "port.wrong.range"));
        refuses(new PortValidator(), "0", "port.is.zero");
    }

    @Test
    void hostIsResolvedOrTheUserMaySkipTheCheck() throws Exception {
        accepts(new HostValidator(), "localhost");
        assertTrue(Files.readString(dir.resolve("install.log")).contains("localhost/"));

        String host = "no-such-host.invalid";
        assertEquals("The host name cannot be resolved.", refuses(new HostValidator(), host, "host.unresolvable", context("n\n")));
        assertTrue(console.toString().contains("The host name " + host + " cannot be resolved. Skip the check?"));
        assertDoesNotThrow(() -> new HostValidator().validate(host, context("y\n")));
    }

    @Test
    void directoryIsCheckedAndTheUserIsAskedBeforeItIsCreated() throws Exception {
        String missing = dir.resolve("new").toString();
        assertDoesNotThrow(() -> new DirectoryValidator().validate(missing, context("yes\n")));
        assertTrue(console.toString().contains("The directory " + missing + " does not exist. Create it?"));
        refuses(new DirectoryValidator(), missing, "dir.user.rejected.creation", context("n\n"));

        String file = Files.createFile(dir.resolve("file")).toString();
        assertEquals("The path " + file + " is a file, not a directory.", refuses(new NoPromptDirectoryValidator(), file, "dir.is.file"));
        assertEquals("The directory relative is not an absolute path.",
                refuses(new NoPromptDirectoryValidator(), "relative", "dir.not.absolute.pah"));
        refuses(new NoPromptDirectoryValidator(), "", "dir.empty.name");
    }

    @Test
    void existingAndNewRoots() throws Exception {
        Path existing = Files.createDirectories(dir.resolve("old/raldanor"));
        Files.createFile(existing.resolve("current-version"));
        String oldRoot = existing.getParent().toString();
        accepts(new ExistingNiceRootValidator(), oldRoot);
        String empty = Files.createDirectory(dir.resolve("empty")).toString();
        assertEquals("The directory " + empty + " does not contain a RaldaNor installation.",
                refuses(new ExistingNiceRootValidator(), empty, "nice.root.dir.invalid"));

        accepts(new NewNiceRootValidator(), empty);
        assertEquals("The directory " + oldRoot + " already contains a raldanor directory.",
                refuses(new NewNiceRootValidator(), oldRoot, "nice.root.ef.dir.already.exists"));
        refuses(new NewNiceRootValidator(), dir.resolve("a b").toString(), "nice.root.ef.dir.contains.whitespace");

        accepts(new NeutroRootValidator(), empty);
        Files.createDirectory(dir.resolve("old/conf"));
        refuses(new NeutroRootValidator(), oldRoot, "nice.neutro.dir.already.exists");
    }

    @Test
    void distinguishedNameAndUrlSegment() {
        accepts(new DistinguishedNameValidator(), "CN=portal,O=Example");
        assertEquals("The distinguished name is empty.", refuses(new DistinguishedNameValidator(), " ", "distinguishedname.null"));

        accepts(new URLSegmentValidator(), "raldanor-portal%20v1");
        assertEquals("The URL segment a/b is not valid.", refuses(new URLSegmentValidator(), "a/b", "urlsegment.isnot.valid"));
        refuses(new URLSegmentValidator(), " portal", "urlsegment.contains.whitespaces");
    }

    @Test
    void javaHomeMustHoldAWorkingJava() {
        accepts(new JavaHomeValidator(), System.getProperty("java.home"));
        assertEquals("No java command found in " + dir + ".", refuses(new JavaHomeValidator(), dir.toString(), "java.cmd.doesnot.exist"));
        refuses(new JavaHomeValidator(), "", "java.home.not.defined");
    }

    @Test
    void aJavaThatWritesMoreThanAPipeHoldsIsAccepted() throws Exception {
        Path java = Files.createDirectories(dir.resolve("jdk/bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\ni=0; while [ $i -lt 4000 ]; do echo \"version line $i of a chatty java\"; i=$((i+1)); done\n");
        java.toFile().setExecutable(true);
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> accepts(new JavaHomeValidator(), dir.resolve("jdk").toString()));
    }

    @Test
    void osArchitectureWithoutSelinux() {
        // the refusal (os.arch.selinuxenabled) needs a host with SELinux enabled
        assumeFalse(new File("/usr/sbin/selinuxenabled").exists());
        accepts(new OsArchitectureValidator(), null);
    }

    @Test
    void pamServiceMustExist() {
        String[] services = new File("/etc/pam.d").list();
        assumeFalse(services == null || services.length == 0);
        accepts(new PAMServiceValidator(), services[0]);
        assertEquals("The file /etc/pam.d/no-such-service does not exist.",
                refuses(new PAMServiceValidator(), "no-such-service", "file.not.exist"));
        refuses(new PAMServiceValidator(), "", "service.empty.name");
    }

    @Test
    void userMustBeTheInstallingNonRootUser() {
        String me = System.getProperty("user.name");
        assumeFalse("root".equals(me), "runs as the unprivileged user");
        accepts(new UserValidator(), me);
        assertEquals("The user must not be root.", refuses(new UserValidator(), "root", "user.unix.cannot.use.root"));
        refuses(new UserValidator(), "", "user.null.name");

        InstallerContext ctx = context("");
        ctx.getInstaller().getResultContainer().setProperty("current.ext.validated", "agent.user");
        ctx.getInstaller().getResultContainer().setProperty("agent.user.empty.allowed", "true");
        assertDoesNotThrow(() -> new UserValidator().validate("", ctx));
    }

    @Test
    void licenseValidatorRefusesAMissingOrInvalidFile() throws Exception {
        assertFalse(Boolean.getBoolean("ef.skip.license.check"));
        String missing = dir.resolve("missing.lic").toString();
        assertEquals("The license file " + missing + " does not exist or cannot be read.",
                refuses(new LicenseValidator(), missing + ",web", "license.doesnot.exist"));

        String invalid = Files.writeString(dir.resolve("invalid.lic"), "not a license").toString();
        assertTrue(refuses(new LicenseValidator(), invalid, "license.is.invalid").startsWith("The license file " + invalid + " is not valid: "));
        refuses(new LicenseValidator(), "", "license.null.path");
    }
}
