/*
 * Starts the agent process. main builds an AgentServer, and start() installs AgentUtils as the
 * Utils implementation, sets up logging, points the RMI codebase at the agent jars and resolves
 * host and port. It then creates an agent through DefaultAgentCreator and binds it in an RMI
 * registry under AgentCreator.AGENT_NAME. The log field must be assigned before init() and bind(),
 * because both log through it. The host property and codebase are set before the agent is created,
 * so RMI uses them when exporting it, and any startup failure ends the JVM through exit(1).
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.rmi.ssl.SslRMIClientSocketFactory;
import com.raldanor.common.rmi.ssl.SslRMIServerSocketFactory;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;
import java.io.FileFilter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.util.Date;

public final class AgentServer {

  final static private String EF_VERBOSE = "ef.verbose";

  /**
   * System or configuration property that holds the registry port; init() falls back to 1099 when
   * it is missing or not a number.
   */
  final static private String AGENT_PORT = "ef.agent.port";

  private Log log;

  private String host;

  private int port;

  private AgentServer() {
    // empty
  }

  /**
   * Binds the Agent to the RMI Registry.
   * 
   * @param name the name to which bind the Agent
   * @param remote the Agent
   * @return true if the Agent is bound, false otherwise
   */
  private boolean bind(String name, Remote remote) {
    // Any exception from creating the registry or binding, including a name that is already bound,
    // is logged and turned into false, which start() treats as fatal.
    boolean rc = false;
    try {
      Registry registry = createRegistry();
      registry.bind(name, remote);
      if (log.isDebugEnabled()) {
        log.debug("name (" + name + ") == remote (" + remote + ")");
      }
      rc = true;
    }
    catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("unable to bind Remote Agent", e);
      }
    }

    return rc;
  }

  /**
   * Creates the RMI Registry for local binding.
   * 
   * @return the RMI Registry
   */
  private Registry createRegistry() {
    Registry registry = null;

    installSecurityManager();

    try {
      // With EF_RMI_OVER_SSL true, the registry is created with SSL socket factories on both
      // sides, so clients must reach it over SSL.
      if (AgentUtils.useSSL()) {
        registry = LocateRegistry.createRegistry(port, new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory(true));
      }
      else {
        registry = LocateRegistry.createRegistry(port);
      }
      if (log.isDebugEnabled()) {
        log.debug("RMI Registry created on port( " + port + ")");
      }
    }
    catch (RemoteException re) {
      // A RemoteException with no detail, or with a BindException as detail, means the port is
      // already taken, so the registry already listening there is reused; any other failure stops
      // the process.
      if ((re.detail == null) || (re.detail instanceof BindException)) {
        // a BindException is not treated as fatal
        if (log.isInfoEnabled()) {
          log.info("using existing RMI Registry on port (" + port + ")");
        }
        registry = getExistingRegistry();
      }
      else {
        if (log.isFatalErrorEnabled()) {
          log.fatalError("problems creating RMI Registry", re);
        }
        exit(1);
      }
    }
    return registry;
  }

  /**
   * Looks up the registry at the resolved host and port, with an SSL client factory when SSL is on
   * so it matches how createRegistry builds it; returns null if the lookup fails.
   */
  private Registry getExistingRegistry() {
    try {
      if (AgentUtils.useSSL()) {
        return LocateRegistry.getRegistry(host, port, new SslRMIClientSocketFactory());
      }
      return LocateRegistry.getRegistry(host, port);
    }
    catch (RemoteException re) {
      if (log.isErrorEnabled()) {
        log.error("unable to locate existing RMI Registry", re);
      }
      return null;
    }
  }

  /**
   * Sets the RMI Security Manager.
   */
  private void installSecurityManager() {
    // A manager is only installed when none is present, so one already set through JVM options is
    // kept.
    if (System.getSecurityManager() == null) {
      // Installs a security manager in order to restrict the classes downloaded from the RMI clients.
      System.setSecurityManager(new RMISecurityManager());
    }
  }

  private void init() {
    // need the host
    host = getHostName();
    if (host == null) {
      if (log.isFatalErrorEnabled()) {
        log.fatalError("unable to find this machine's host");
      }
      System.err.println("Unable to find this machine's host");
      exit(1);
    }
    else {
      System.setProperty("java.rmi.server.hostname", host);
    }

    // need the port
    port = getIntProperty(AGENT_PORT, 1099);
  }

  /**
   * Parses an integer property and returns the fallback on null or unparsable input; for example
   * an unset key or "abc" gives 1099 for the agent port.
   */
  private int getIntProperty(String key, int other) {
    int value;
    String strValue = Utils.getProperty(key);

    try {
      if (strValue == null) {
        value = other;
      }
      else {
        value = Integer.parseInt(strValue);
      }
    }
    catch (NumberFormatException nfe) {
      value = other;
    }
    return value;
  }

  private String getHostName() {
    String hostname = null;

    hostname = Utils.getProperty("java.rmi.server.hostname");

    if (hostname == null) {
      try {
        InetAddress host = InetAddress.getLocalHost();
        // The textual IP address is used rather than a name; an UnknownHostException leaves null,
        // which init() treats as fatal.
        hostname = host.getHostAddress();
        if (log.isDebugEnabled()) {
          log.debug("found host (" + hostname + ")");
        }
      }
      catch (UnknownHostException uhe) {
        // null in this case
      }

    }

    return hostname;
  }

  /**
   * Sets java.rmi.server.codebase to a space-separated list of file URLs for every jar in
   * ${EF_ROOT}/agent; for a.jar and b.jar it becomes "file:<root>/agent/a.jar
   * file:<root>/agent/b.jar". If the directory cannot be listed, listFiles gives null and the
   * process exits.
   */
  private void fixCodebase() {

    File[] files = getAgentLibraryJars();
    if (files != null) {
      StringBuilder sb = new StringBuilder();
      String prefix = Utils.expand("file:${EF_ROOT}/agent/");
      // The separator is empty before the first entry and a single space afterwards, so the list
      // never starts with a space.
      String space = "";

      for (int i = 0; i < files.length; i++) {
        sb.append(space).append(prefix).append(files[i].getName());
        space = " ";
      }

      System.setProperty("java.rmi.server.codebase", sb.toString());
    }
    else {
      System.err.println("Unable to find agent.jar!");
      exit(1);
    }
  }

  private File[] getAgentLibraryJars() {
    File libDir = new File(Utils.expand("${EF_ROOT}/agent"));
    return libDir.listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.getPath().endsWith(".jar");
      }
    });
  }

  private void setVerbosity() {
    // Boolean.valueOf gives false for null or any text other than "true" (case ignored), so RMI
    // call logging to stdout only turns on when the property is explicitly true.
    boolean verbose = Boolean.valueOf(Utils.getProperty(EF_VERBOSE)).booleanValue();
    if (verbose) {
      RemoteServer.setLog(System.out);
    }
  }

  /**
   * Reads log.agent.xconf from EF_CONF_ROOT/raldanor and falls back to EF_ROOT/conf; if neither
   * can be read or parsed, logging goes to the console instead of aborting startup.
   */
  private static RaldaNorLoggerManager createLoggerManager() {
    File fallbackConfigFile = new File(System.getProperty("EF_ROOT"), "conf/log.agent.xconf");
    File configFile = new File(System.getProperty("EF_CONF_ROOT"), "raldanor/log.agent.xconf");
    try {
      return new DefaultRaldaNorLoggerManager(new FallbackFileSource(configFile, fallbackConfigFile));
    }
    catch (LogConfigureException | SourceCreateException lce) {
      lce.printStackTrace(System.err);
      System.err.println("Unable to configure Logging from 'log.agent.xconf', using console");
      return new ConsoleLoggerManager(2);
    }
  }

  private void start() {

    try {

      // Makes RaldaNor utilities agent side
      Utils.loadUtils(new AgentUtils());

      // Set the logger manager
      LogFactory.setRaldaNorLoggerManager(createLoggerManager());
      // The logger is fetched only after the logger manager is installed, so it comes from the
      // configured manager.
      log = LogFactory.getLog(getClass());
      fixCodebase();

      init();

      // warn if some diagnostics is needed
      Utils.checkJavaVersion(LogFactory.getLog("diagnostics"));

      if (log.isDebugEnabled()) {
        log.debug("codebase (" + System.getProperty("java.rmi.server.codebase", "") + ")");
      }

      try {

        System.out.println("######## RaldaNor(TM) Agent Server #########");
        System.out.println("## STARTED on " + new Date() + " ###");
        System.out.println("##############################################");
        System.out.println();
        AgentCreator agentCreator = new DefaultAgentCreator(new ServiceStrategyFactory());

        Agent agent;

        // create() builds a new remote agent, and the same reference is kept in agent for the
        // success message; a false from bind means nothing is registered, so the process exits.
        if (false == bind(AgentCreator.AGENT_NAME, agent = agentCreator.create())) {
          System.err.println("An error occurred while binding the agent " + AgentCreator.AGENT_NAME);
          System.err.println("Please contact RaldaNor Administrator, reporting the error");
          exit(1);
        }

        System.out.println("Bound Agent (" + agent + ") correctly");
        LogFactory.getLog("diagnostics").info("RaldaNor Agent STARTED (version: " + Version.VERSION + ")");
      }
      catch (Exception e) {
        if (log.isFatalErrorEnabled()) {
          log.fatalError("an unexpected error has occurred starting Agent", e);
        }
        e.printStackTrace(System.err);
        System.err.println("An unexpected error has occurred");
        System.err.println("Please contact RaldaNor Administrator, reporting the error");
        exit(1);
      }
     
      // Verbose RMI logging is switched on only after the agent has been bound.
      setVerbosity();
    }
    finally {
      // Context state left by startup is cleared whether start succeeds or fails.
      ContextUtils.clear();
    }

  }

  public static void main(String args[]) {
    AgentServer agentServer = new AgentServer();

    agentServer.start();
  }

  private void exit(int rc) {
    System.exit(rc);
  }
}
