package com.raldanor.test;

import com.ef.XMLUtils;
import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.w3c.dom.Element;

/**
 * The portal as tests see it, behind the licence check: a test EF_ROOT copied from
 * {@code efroot/} (with the real {@code WEB-INF/web.xml} as {@code EF_ROOT/WEBAPP}), composed by
 * {@link BehindTheCheckComposer}, in embedded Jetty 9.4 on 127.0.0.1. The composed components are
 * reached with {@link #locate(Class)}.
 * <p>
 * The program keeps its roots, configuration and database settings in statics, so every portal of
 * a JVM uses the same temporary folder: EF_ROOT is laid out anew at each {@link #start()}, while
 * EF_CONF_ROOT, EF_DATA_ROOT and EF_LOGDIR stay until the JVM exits.
 * <p>
 * It runs as the user of the JVM, which must not be root (the servlets refuse a root JVM): run the
 * tests through {@code bin/as-efuser.sh}.
 */
public final class Portal implements AutoCloseable {

    private static Path root;

    private final Server server;
    private final WebAppContext context;
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private Portal() {
        this.server = new Server(new InetSocketAddress("127.0.0.1", 0));
        this.context = new WebAppContext(getEfRoot().resolve("WEBAPP").toString(), "/");
        context.setParentLoaderPriority(true);
        context.addOverrideDescriptor(Portal.class.getResource("override-web.xml").toString());
        server.setHandler(context);
    }

    /**
     * Lays out a new test EF_ROOT and starts the portal on it.
     *
     * @return the started portal
     */
    public static Portal start() throws Exception {
        return start(null);
    }

    /**
     * Lays out a new test EF_ROOT and starts the portal on it with custom settings: the lines of
     * EF_CONF_ROOT/raldanor/server.conf (e.g. "ef.triggers.init.delay=0\n", for a scheduler that
     * starts at once).
     *
     * @return the started portal
     */
    public static synchronized Portal start(String serverConf) throws Exception {
        if ("root".equals(System.getProperty("user.name"))) {
            throw new IllegalStateException("the portal refuses a root JVM: run the tests as an "
                    + "unprivileged user (bin/as-efuser.sh mvn ...)");
        }
        if (root == null) {
            root = Files.createTempDirectory("portal");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
        }
        delete(root.resolve("efroot"));
        copy(Paths.get("efroot"), root.resolve("efroot"));
        copy(Paths.get("src/main/webapp"), root.resolve("efroot/WEBAPP"));
        // a cluster group of this JVM's own, so that portals of test JVMs running side by side never join
        Path hazelcast = root.resolve("efroot/conf/hazelcast.xml");
        Files.write(hazelcast, new String(Files.readAllBytes(hazelcast), "UTF-8").replace("<network>",
                "<group><name>test-" + ProcessHandle.current().pid() + "</name></group>\n    <network>")
                .getBytes("UTF-8"));
        for (String dir : new String[] { "conf", "data", "logs" }) {
            Files.createDirectories(root.resolve(dir));
        }
        // as the start command lays them: the themes list, and the appearance of the plug-ins
        Path themes = root.resolve("efroot/plugins/themes/conf");
        if (!Files.exists(root.resolve("conf/plugins/themes/nice-jump"))) {
            copy(themes.resolve("nice-jump"), Files.createDirectories(root.resolve("conf/plugins/themes")).resolve("nice-jump"));
        }
        layAppearances();
        if (serverConf != null) {
            Files.write(Files.createDirectories(root.resolve("conf/raldanor")).resolve("server.conf"), serverConf.getBytes("UTF-8"));
        }
        System.setProperty("EF_ROOT", root.resolve("efroot").toString());
        System.setProperty("EF_CONF_ROOT", root.resolve("conf").toString());
        System.setProperty("EF_DATA_ROOT", root.resolve("data").toString());
        System.setProperty("EF_LOGDIR", root.resolve("logs").toString());
        // as in bin/start-portal.sh: Xalan's TransformerFactory lacks the attributes Hazelcast sets
        System.setProperty("hazelcast.ignoreXxeProtectionFailures", "true");
        Portal portal = new Portal();
        registerDatabaseDriver();
        portal.server.start();
        portal.checkAvailable();
        return portal;
    }

    /**
     * Lays the stand-in plug-ins of {@code stubs/plugins} (the grid plug-in and its scheduler) into
     * the test EF_ROOT, as the start command does.
     */
    public void layStubPlugins() throws IOException {
        Path stubs = Paths.get("stubs/plugins");
        try (Stream<Path> files = Files.walk(stubs)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = getEfRoot().resolve("plugins").resolve(stubs.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        layAppearances();
    }

    /** Lays the themes' appearance template for each plug-in with pages that has none yet, as the start command does. */
    private static void layAppearances() throws IOException {
        try (Stream<Path> plugins = Files.list(root.resolve("efroot/plugins"))) {
            for (Path plugin : (Iterable<Path>) plugins::iterator) {
                Path appearance = root.resolve("data/plugins").resolve(plugin.getFileName().toString()).resolve("themes");
                if (Files.isDirectory(plugin.resolve("WEBAPP")) && !Files.exists(appearance)) {
                    Files.createDirectories(appearance.getParent());
                    copy(root.resolve("efroot/plugins/themes/conf/appearance"), appearance);
                }
            }
        }
    }

    /**
     * Fires a system trigger of EF_ROOT/triggers at once, as the scheduler fires it at each interval:
     * the job the scheduler made of the file runs on a thread of the scheduler, as the trigger's
     * user. Returns when that run has ended.
     *
     * @param name the file name of the trigger, without ".xml"
     */
    public void fireSystemTrigger(String name) throws Exception {
        Element trigger = (Element) XMLUtils.parseAsDocument(getEfRoot().resolve("triggers/" + name + ".xml").toFile())
                .getElementsByTagName("ef:trigger").item(0);
        JobKey job = new JobKey(trigger.getAttribute("id"), "(SYSTEM)" + trigger.getAttribute("group"));
        Scheduler scheduler = SchedulerRepository.getInstance().lookupAll().iterator().next();
        CountDownLatch ran = new CountDownLatch(1);
        // the job may run at its interval meanwhile: only the run of this firing (a trigger of the
        // default group, where the job's own triggers are in its "(SYSTEM)" group) counts
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "fired " + job;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException failure) {
                if (Scheduler.DEFAULT_GROUP.equals(context.getTrigger().getKey().getGroup())) {
                    ran.countDown();
                }
            }
        }, KeyMatcher.keyEquals(job));
        try {
            scheduler.triggerJob(job);
            if (!ran.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the system trigger (" + job + ") did not run");
            }
        } finally {
            scheduler.getListenerManager().removeJobListener("fired " + job);
        }
    }

    /** @return the test EF_ROOT */
    public Path getEfRoot() {
        return root.resolve("efroot");
    }

    /** Lays the ACL file of EF_CONF_ROOT: the users are the actor "admins", whom the ACL "admin-only" allows. */
    public void layAdmins(String... users) throws IOException {
        StringBuilder members = new StringBuilder();
        for (String user : users) {
            members.append("<ef:acl-member type=\"efuser\">").append(user).append("</ef:acl-member>");
        }
        Files.writeString(Files.createDirectories(root.resolve("conf/raldanor")).resolve("authorization.xconf"),
                "<ef:authorization xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:acl-actor-list><ef:acl-actor id=\"admins\">"
                + members + "</ef:acl-actor></ef:acl-actor-list><ef:acl-list><ef:acl id=\"admin-only\"><ef:acl-allow>"
                + "<ef:actor id=\"admins\"><ef:read/><ef:write/><ef:execute/></ef:actor></ef:acl-allow></ef:acl></ef:acl-list>"
                + "</ef:authorization>");
    }

    /**
     * @return the component the composed container holds for the key
     */
    public <T> T locate(Class<T> key) {
        return Utils.locate(key);
    }

    /** @return the URI of a path (with its query) of the portal */
    public URI uri(String pathAndQuery) {
        return URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + pathAndQuery);
    }

    /**
     * GETs a path of the portal.
     */
    public HttpResponse<String> get(String pathAndQuery) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(uri(pathAndQuery)));
    }

    /**
     * Sends a request as a page of the portal does: with the portal as Referer, so that the CSRF
     * filter lets service requests through.
     */
    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.header("Referer", uri("/").toString()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** @return true while the web application is started and available */
    public boolean isAvailable() {
        return context.isStarted() && context.isAvailable();
    }

    /**
     * Stops the web application (its listeners destroy the container) and starts it again in this
     * JVM.
     */
    public void restart() throws Exception {
        context.stop();
        registerDatabaseDriver();
        context.start();
        checkAvailable();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    private void checkAvailable() {
        if (!isAvailable()) {
            throw new IllegalStateException("the portal did not start", context.getUnavailableException());
        }
    }

    /**
     * The scheduler deregisters the JDBC driver when the web application stops. A container loads
     * the web application's classes anew at the next start, and the driver registers itself again;
     * here the classes stay loaded, so the driver is registered again by hand.
     */
    private static void registerDatabaseDriver() throws SQLException {
        try {
            DriverManager.getDriver("jdbc:derby:");
        } catch (SQLException noDriver) {
            DriverManager.registerDriver(new EmbeddedDriver());
        }
    }

    private static void copy(Path source, Path to) throws IOException {
        Path from = source.toRealPath();
        try (Stream<Path> files = Files.walk(from)) {
            files.forEach(path -> {
                try {
                    Files.copy(path, to.resolve(from.relativize(path).toString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private static void delete(Path path) {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
