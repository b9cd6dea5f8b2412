/*
 * Checks that shell actions run in a separate agent process started through bin/start-agent.sh,
 * both over plain RMI and with SSL on both sides. startAgent launches one process per port with
 * its own root directories and output file, records it in agents so stop can end it, and polls the
 * output until the agent reports it is bound. run writes a service definition from the SDF
 * template, resolves it through the portal's store and executes it. assertRanOn ties the result to
 * one agent by comparing the process id printed by the action's shell with that agent's pid. The
 * version test skips the portal and calls the agent's RMI registry directly.
 */
package com.raldanor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.server.SynthesizedExecutionEnvironment;
import com.raldanor.test.Portal;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The remote agent, started by {@code bin/start-agent.sh} on 127.0.0.1, runs the shell actions of
 * the SDFs whose {@code ef:location} names it, sent by the portal (behind the licence check) over
 * plain RMI and over RMI/SSL. An integration test: the start command takes the packaged webapp's
 * libraries.
 */
class RemoteAgentIT {

    /**
     * The template takes the agent id, then the port. The action echoes its parent's process id
     * ($PPID) inside a pid element, escaped as &lt; and &gt; so it stays text in the definition
     * and becomes an element only once the output is parsed.
     */
    static final String SDF = "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"%s\">"
            + "<ef:location host=\"127.0.0.1\" port=\"%d\"/><ef:service id=\"where\">"
            + "<ef:action>echo \"&lt;pid&gt;$PPID&lt;/pid&gt;\"</ef:action></ef:service></ef:agent>";

    /**
     * JUnit shares this static directory across all tests of the class. It holds each agent's
     * root, the generated definitions and the key stores of the SSL test.
     */
    @TempDir
    static Path dir;
    static Portal portal;
    /**
     * Holds every agent started, including the SSL one, so stop ends them whichever test started
     * them.
     */
    static final List<Process> agents = new ArrayList<>();
    /**
     * The agent on plainPort is shared by the plain-RMI test and the version test.
     */
    static Process plain;
    static int plainPort;

    @BeforeAll
    static void start() throws Exception {
        portal = Portal.start();
        // The port found here is free only when freePort returns, so another process could still
        // take it before the agent binds.
        plainPort = freePort();
        plain = startAgent(plainPort);
    }

    @AfterAll
    static void stop() throws Exception {
        // Each process is destroyed and awaited so it has exited before the portal closes and
        // JUnit removes the shared directory.
        for (Process agent : agents) {
            agent.destroy();
            agent.waitFor();
        }
        portal.close();
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the OS pick an unused port, and try-with-resources releases it at
        // once.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts an agent with the README command; waits until it has bound itself. */
    static Process startAgent(int port, String... options) throws Exception {
        // The root is named after the port, for example agent40123, so two agents never share an
        // output file or data directories.
        Path root = dir.resolve("agent" + port);
        List<String> command = new ArrayList<>(Arrays.asList("bin/start-agent.sh", "-Def.agent.port=" + port));
        // Extra options go after the port option, as the SSL test does with its -D settings.
        command.addAll(Arrays.asList(options));
        // Merging stderr into stdout puts all agent output in out.txt, which every failed
        // assertion below prints as its message.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(Files.createDirectories(root).resolve("out.txt").toFile());
        // The four EF_ variables point into this agent's root, so the agent writes only under it.
        for (String name : new String[] { "EF_ROOT", "EF_CONF_ROOT", "EF_DATA_ROOT", "EF_LOGDIR" }) {
            builder.environment().put(name, root.resolve(name).toString());
        }
        Process agent = builder.start();
        // The process is recorded before the wait, so an agent that never binds is still destroyed
        // in stop.
        agents.add(agent);
        // Polls at most 600 times, 100 ms apart (about 60 s). The loop stops early if the process
        // exits or if "Bound Agent" appears in its output.
        for (int i = 0; i < 600 && agent.isAlive() && !read(root.resolve("out.txt")).contains("Bound Agent"); i++) {
            Thread.sleep(100);
        }
        // The two assertions tell a process that died apart from one that is alive but never
        // bound.
        assertTrue(agent.isAlive(), read(root.resolve("out.txt")));
        assertTrue(read(root.resolve("out.txt")).contains("Bound Agent"), read(root.resolve("out.txt")));
        return agent;
    }

    static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Writes an SDF for an agent at the port and runs its service; returns the result document. */
    static Node run(String agent, int port) throws Exception {
        // The definition file is named after the agent id: run("plain", 40123) writes plain.xml
        // for an agent with id plain at port 40123.
        Path sdf = Files.write(dir.resolve(agent + ".xml"), String.format(SDF, agent, port).getBytes(StandardCharsets.UTF_8));
        // The URI //id/where matches the template's ef:service id="where".
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class).getService(sdf.toString(), "//" + agent + "/where");
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User("ann"), info)) {
            // The request carries the service URI as _uri before the environment is closed by
            // try-with-resources.
            env.getRequest().setParameter("_uri", info.getURI());
            return portal.locate(RaldaNor.class).execute(info.getURI(), env.getRequest());
        }
    }

    /** Asserts that the output came back from the agent's JVM: the action's shell is its child. */
    static void assertRanOn(Process agent, Node result) throws Exception {
        // Fails with the whole serialized result if any EF error is present.
        assertNull(EfUtils.getFirstEFError(result), XMLUtils.nodeToString(result));
        Element output = XMLUtils.getFirstElementByTagName(result, "ef:output");
        assertNotNull(output, XMLUtils.nodeToString(result));
        // $PPID in the action is the pid of the shell's parent, so equality with agent.pid() shows
        // that the process startAgent launched started the shell, not the test JVM.
        assertEquals(String.valueOf(agent.pid()), XMLUtils.getFirstElementByTagName(output, "pid").getTextContent());
    }

    @Test
    void aShellActionRunsOnTheAgentOfItsLocationAndItsOutputComesBack() throws Exception {
        assertRanOn(plain, run("plain", plainPort));
    }

    @Test
    void overRmiWithSslWhenBothSidesAreConfigured() throws Exception {
        Path keys = dir.resolve("keys.jks");
        Path trust = dir.resolve("trust.jks");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        for (String[] args : new String[][] {
                { "-genkeypair", "-alias", "ef", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
                        "-storetype", "JKS", "-keystore", keys.toString(), "-storepass", "changeit", "-keypass", "changeit" },
                { "-exportcert", "-alias", "ef", "-keystore", keys.toString(), "-storepass", "changeit", "-file",
                        dir.resolve("ef.cer").toString() },
                { "-importcert", "-noprompt", "-alias", "ef", "-file", dir.resolve("ef.cer").toString(), "-storetype",
                        "JKS", "-keystore", trust.toString(), "-storepass", "changeit" } }) {
            List<String> command = new ArrayList<>(List.of(keytool));
            command.addAll(Arrays.asList(args));
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        // The portal side gets the same SSL flag and stores that the agent receives as -D options
        // below.
        String ssl = "EF_RMI_OVER_SSL=true\nEF_KEY_STORE=" + keys + "\nEF_TRUST_STORE=" + trust + "\n";
        int port = freePort();
        Process agent = startAgent(port, "-DEF_RMI_OVER_SSL=true", "-DEF_KEY_STORE=" + keys, "-DEF_TRUST_STORE=" + trust);

        // The portal reads server.conf under the test JVM's EF_CONF_ROOT system property, in its
        // raldanor directory.
        Path serverConf = Files.createDirectories(Paths.get(System.getProperty("EF_CONF_ROOT"), "raldanor"))
                .resolve("server.conf");
        Files.write(serverConf, ssl.getBytes(StandardCharsets.UTF_8));
        try {
            // Waits up to 10 s for AgentUtils.useSSL to follow the rewritten file. The loop ends
            // either way, and the run below decides the outcome.
            for (int i = 0; i < 100 && !AgentUtils.useSSL(); i++) {
                Thread.sleep(100);
            }
            assertRanOn(agent, run("secure", port));
        } finally {
            // Switching SSL back off, and waiting until useSSL reports it, keeps later tests in
            // this JVM talking plain RMI to the plain agent.
            Files.write(serverConf, "EF_RMI_OVER_SSL=false\n".getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 100 && AgentUtils.useSSL(); i++) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    void aWrongPortGivesTheServiceExecuteError() throws Exception {
        // No agent was started on a freshly freed port, so contacting it must fail as a service
        // error in the result, not as an exception.
        Node result = run("nowhere", freePort());
        Element error = XMLUtils.getFirstElementByTagName(result, "ef:error");
        assertNotNull(error, XMLUtils.nodeToString(result));
        assertEquals("service", error.getAttribute("type"));
        // Only the message prefix up to the host is compared, because the port is chosen at run
        // time.
        assertTrue(XMLUtils.nodeToString(error).contains("Could not contact the targeted EF Agent (//127.0.0.1:"),
                XMLUtils.nodeToString(error));
    }

    @Test
    void theAgentRefusesAClientOfAnotherVersion() throws Exception {
        Path sdf = Files.write(dir.resolve("old.xml"), String.format(SDF, "old", plainPort).getBytes(StandardCharsets.UTF_8));
        ServiceInfo info = portal.locate(ServiceDefinitionStore.class).getService(sdf.toString(), "//old/where");
        Service service;
        try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User("ann"), info)) {
            // The Service object is built through the factory instead of being executed, so its
            // version attribute can be changed before it is sent.
            service = portal.locate(ServiceFactory.class).create(portal.locate(SpoolerRepository.class), env.getRequest(), info);
        }
        service.setAttribute(Agent.EF_VERSION, "2016.0");
        // Looks up the agent's stub in the RMI registry on the agent's own port, without going
        // through the portal.
        Agent agent = (Agent) LocateRegistry.getRegistry("127.0.0.1", plainPort).lookup(AgentCreator.AGENT_NAME);
        RemoteException refused = assertThrows(RemoteException.class, () -> agent.execute(service));
        // Only the rejected value is checked exactly. The expected version is whatever the build
        // carries.
        assertTrue(refused.getMessage().contains("Version mismatch: expected '"), refused.getMessage());
        assertTrue(refused.getMessage().contains("but got '2016.0'"), refused.getMessage());
    }
}
