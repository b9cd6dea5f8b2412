/*
 * Runs logins through the portal's AuthenticationManager against real authority scripts, each
 * started through a bash launcher written here. Setup writes a PAM service file and password
 * database beside the EF root, wraps the os and pam scripts (and a "noisy" pam copy) so PAM loads
 * pam_wrapper, and wraps the afs script so it finds a local kinit and its password file. It then
 * writes server.conf and waits for the server to reload it. Each test builds a Request, passes it
 * to authenticate through login or granted, and checks the session's user or the refusal. All
 * tests share the static portal, manager and test users.
 */
package com.raldanor.server.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.authorization.eftoken.Token;
import com.raldanor.server.enterprise.AccountDataStructureProvider;
import com.raldanor.server.sessions.HttpSessionChangeMessage;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.test.Portal;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logins through the {@link AuthenticationManager} as the composer registers it (on HTTP, login
 * sits behind the licence check), with the authorities' shipped scripts: os and the pam plug-in (a
 * flexible authority) check passwords with PAM through pamtester, PAM reading a test password
 * database through pam_wrapper; afs with kinit (the Kerberos stand-in); http, certificate,
 * eftoken, the login cookie, the account lockout and the logout when a session ends.
 */
class LoginTest {

    /**
     * The service URI passed to every authenticate call as the address being requested.
     */
    static final String URI = "//com.raldanor.system/list.spoolers.data";

    static Portal portal;
    static AuthenticationManager manager;
    /**
     * Kept so that stop() can delete the configuration before the portal closes.
     */
    static Path conf;

    @BeforeAll
    static void start() throws Exception {
        // Started first because every path below is derived from the portal's EF root.
        portal = Portal.start();
        Path pam = Files.createDirectories(portal.getEfRoot().resolveSibling("pam"));
        // Both users have the same password; only the lockout test uses the second one, so locking
        // it leaves the user of the other tests free to log in.
        Files.writeString(pam.resolve("passdb"), "alice:secret:login\nerin:secret:login\n");
        // The file name is the PAM service "login", and its one auth line sends PAM to pam_matrix
        // with this passdb; PAM_WRAPPER_SERVICE_DIR in the launchers makes PAM look for services
        // in this directory.
        Files.writeString(pam.resolve("login"), "auth required " + matrix() + " passdb=" + pam.resolve("passdb") + "\n");
        // The lockout value of 2 is the one the lockout test expects back as a two-minute TTL; the
        // noisy authority is pointed at the pam plug-in's login file under the EF root.
        StringBuilder settings = new StringBuilder("EF_HTTP_AUTHENTICATION=true\nEF_LOGIN_COOKIE=3600\n"
                + "ef.account.lockout.time.users=2\nauthorization.noisy.login=${EF_ROOT}/plugins/pam/etc/pam.login\n");
        // the shipped scripts of os and pam with the test PAM; "noisy" is pam writing on stderr
        for (String name : new String[] { "os", "pam", "noisy" }) {
            // Each authority gets its own directory, and its setting below names that directory
            // rather than the script inside it.
            Path bin = Files.createDirectories(pam.resolve(name));
            // The launcher runs the shipped script without exec, so for "noisy" the stderr line
            // comes after the real pam check has finished; "noisy" maps to the pam plug-in's
            // script.
            Files.writeString(bin.resolve("ef.auth"), "#!/bin/bash\nexport LD_PRELOAD=libpam_wrapper.so PAM_WRAPPER=1 "
                    + "PAM_WRAPPER_SERVICE_DIR=" + pam + "\n\"$EF_ROOT/plugins/" + name.replace("noisy", "pam") + "/bin/ef.auth\"\n"
                    + (name.equals("noisy") ? "echo 'pam: warning' >&2\n" : ""));
            // The server runs the launcher directly, so without the execute bits every login
            // through it would fail.
            Files.setPosixFilePermissions(bin.resolve("ef.auth"), PosixFilePermissions.fromString("rwxr-xr-x"));
            settings.append("authorization.").append(name).append(".bin=").append(bin).append('\n');
        }
        // the shipped script of afs with the kinit stand-in and its test passwords
        Path afs = Files.createDirectories(pam.resolve("afs"));
        // Only one user is known here, so afs is only checked for that user.
        Files.writeString(pam.resolve("kerberos"), "alice:secret\n");
        // The stub directory is resolved against the working directory and put first on PATH, so
        // the shipped afs script finds this kinit before any system one; exec hands the process
        // over to that script.
        Files.writeString(afs.resolve("afs.auth"), "#!/bin/bash\nexport PATH=" + Paths.get("stubs/kerberos/bin").toAbsolutePath()
                + ":$PATH KINIT_STAND_IN_PASSWORDS=" + pam.resolve("kerberos") + "\nexec \"$EF_ROOT/plugins/afs/bin/afs.auth\"\n");
        Files.setPosixFilePermissions(afs.resolve("afs.auth"), PosixFilePermissions.fromString("rwxr-xr-x"));
        settings.append("authorization.afs.bin=").append(afs).append('\n');
        // EF_CONF_ROOT has to be set as a system property for the test run, or Paths.get gets a
        // null first argument.
        conf = Files.createDirectories(Paths.get(System.getProperty("EF_CONF_ROOT"), "raldanor")).resolve("server.conf");
        Files.writeString(conf, settings);
        // the server reads its configuration again once it sees the file changed
        for (int i = 0; i < 100 && Utils.getProperty("authorization.noisy.bin") == null; i++) {
            Thread.sleep(100);
        }
        // Looked up only after the reload, which is when the new authority settings are visible.
        manager = portal.locate(AuthenticationManager.class);
    }

    @AfterAll
    static void stop() throws Exception {
        Files.deleteIfExists(conf);
        portal.close();
    }

    /** @return the pam_matrix module of pam_wrapper (Debian package libpam-wrapper) */
    static Path matrix() throws Exception {
        // Tries each directory under /usr/lib for pam_wrapper/pam_matrix.so and takes the first
        // that exists; if none does, orElseThrow fails the whole setup. The try block closes the
        // directory stream.
        try (var dirs = Files.list(Paths.get("/usr/lib"))) {
            return dirs.map(dir -> dir.resolve("pam_wrapper/pam_matrix.so")).filter(Files::exists).findFirst().orElseThrow();
        }
    }

    /** A request of a new session, from the browser "LoginTest". */
    static class Request extends SynthesizedHttpServletRequest {
        /**
         * Null until a test sets it, so an ordinary request carries no cookies.
         */
        Cookie[] cookies;
        String remoteUser;

        Request(String... parameters) {
            // A throwaway request with no user supplies a fresh session, which this request then
            // uses, so every Request starts a new session.
            super(new SynthesizedHttpServletRequest((User) null, CentralAuthority.SYSTEM_SDF).getSession(), CentralAuthority.SYSTEM_SDF);
            // Parameters come as name, value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < parameters.length; i += 2) {
                setParameter(parameters[i], parameters[i + 1]);
            }
        }

        @Override
        public Cookie[] getCookies() {
            return cookies;
        }

        @Override
        public String getHeader(String name) {
            // Only the User-Agent header is answered; every other header reads as absent.
            return name.equals("User-Agent") ? "LoginTest" : null;
        }

        @Override
        public String getRemoteUser() {
            return remoteUser;
        }
    }

    static class Response extends SynthesizedHttpServletResponse {
        /**
         * Collects every cookie authenticate adds, so a test can replay them in a later request.
         */
        final List<Cookie> cookies = new ArrayList<>();

        @Override
        public void addCookie(Cookie cookie) {
            cookies.add(cookie);
        }
    }

    /**
     * Each call gets a new Response, so any cookies it receives are dropped; the cookie test
     * builds its own Response to keep them.
     */
    static AuthorizationService login(Request request, String authority) {
        return manager.authenticate(URI, request, new Response(), authority);
    }

    /** @return the user of the request's session when the login granted it, else null */
    static String granted(Request request, String authority) {
        // The user is read from the request's session, where a granted login left it.
        return login(request, authority).isAuthorized() ? ServerUtils.getUserFrom(request).getUsername() : null;
    }

    @Test
    void osAndAFlexibleAuthorityCheckThePasswordWithPamAndAfsWithKinit() throws Exception {
        // The same credentials go through all three authorities: os and pam are checked against
        // the PAM passdb, afs against the kerberos password file.
        for (String authority : new String[] { "os", "pam", "afs" }) {
            Request request = new Request("_username", "alice", "_password", "secret");
            assertEquals("alice", granted(request, authority));
            // Checked on the request that just logged in, so its session must still hold the grant
            // for that authority.
            assertTrue(manager.isAuthenticated(request, authority));
            assertNull(granted(new Request("_username", "alice", "_password", "wrong"), authority));
        }
        // any stderr refuses
        assertNull(granted(new Request("_username", "alice", "_password", "secret"), "noisy"));
    }

    @Test
    void httpLogsInTheContainerUserAndCertificateTheCommonName() throws Exception {
        // No parameters are needed: the user comes from the remote user, as a container login
        // would set it.
        Request request = new Request();
        request.remoteUser = "carol";
        assertEquals("carol", granted(request, "http"));

        // Written beside the EF root, outside the server's plug-in tree.
        Path keystore = portal.getEfRoot().resolveSibling("dave.p12");
        // Uses keytool from the running JDK to make an EC key pair with a self-signed certificate
        // whose subject CN is the expected user name; inheritIO shows its output in the test log.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "dave", "-keyalg", "EC", "-dname", "CN=dave, O=Test", "-keystore", keystore.toString(),
                "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, "secret".toCharArray());
        }
        // A request with no certificate attribute is refused by the certificate authority.
        assertNull(granted(new Request(), "certificate"));
        request = new Request();
        // The attribute name is the servlet attribute for client certificates, set here to an
        // array holding the single certificate from the keystore.
        request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { (X509Certificate) store.getCertificate("dave") });
        assertEquals("dave", granted(request, "certificate"));
    }

    @Test
    void theLoginCookieAloneLogsTheUserInAgain() throws Exception {
        // Kept so its cookies can be read after the login.
        Response response = new Response();
        // _login_cookie=true asks for a login cookie; setup enabled it with EF_LOGIN_COOKIE.
        assertTrue(manager.authenticate(URI, new Request("_username", "alice", "_password", "secret", "_login_cookie", "true"),
                response, "os").isAuthorized());
        Request again = new Request();
        // The new request has a new session and no credentials, so only the replayed cookies can
        // log it in.
        again.cookies = response.cookies.toArray(new Cookie[0]);
        assertEquals("alice", granted(again, "os"));
    }

    @Test
    void sixFailuresWithinAMinuteLockTheAccountForTheConfiguredTime() throws Exception {
        // Six wrong passwords in a row, each refused.
        for (int i = 0; i < 6; i++) {
            assertNull(granted(new Request("_username", "erin", "_password", "wrong"), "os"));
        }
        // The seventh attempt has the right password and is still refused because the account is
        // locked.
        AuthorizationService locked = login(new Request("_username", "erin", "_password", "secret"), "os");
        assertFalse(locked.isAuthorized());
        assertTrue(XMLUtils.nodeToString(locked.toNode()).contains("the account has been locked"));
        // The failed-login entry's TTL is 2 minutes, 120000 ms, which matches
        // ef.account.lockout.time.users=2 in setup.
        assertEquals(TimeUnit.MINUTES.toMillis(2), portal.locate(AccountDataStructureProvider.class).getFailedLogins().getEntryView("erin").getTtl());
    }

    @Test
    void theEndOfASessionRunsTheSystemLogoutService() throws Exception {
        Request request = new Request("_username", "alice", "_password", "secret");
        assertEquals("alice", granted(request, "os"));
        // what the session listener sends when the container expires the session
        portal.locate(MessageBus.class).dispatch(HttpSessionChangeMessage.newDestroyMessage(request.getSession()));
        // the logout (ef:logout) invalidated the session
        assertNull(request.getSession().getAttribute("user"));
    }

    @Test
    void aPersonalTokenLogsItsUserInUntilItExpires() throws Exception {
        // The Token helper takes its user from these properties.
        Properties env = new Properties();
        env.setProperty("EF_USER", "frank");
        // createToken returns properties, and the token text is read from them under "token".
        String token = new Token(env).createToken().getProperty("token");
        // the token's user through the script's user mapping
        assertEquals("frank", granted(new Request("_token", token), "eftoken"));

        // Updating the same token with a validity of -1 days makes the next login with it fail.
        env.setProperty("EFTOKEN_VALIDITY_DAYS", "-1");
        new Token(env).updateToken(token);
        assertNull(granted(new Request("_token", token), "eftoken"));
    }
}
