/*
 * Hands out agents: the local one built once from the strategy factory, a new exportable one for
 * the server, or remote agents looked up in RMI registries. Remote lookups pass through the Timing
 * aspect, whose closure calls getRemoteAgentBody. That method normalises the URL, tries each URL
 * of a composite agent info in turn, and uses the synchronized String-keyed getRemoteAgent, which
 * caches agents per expanded URL until clear().
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.rmi.ssl.SslRMIClientSocketFactory;
import com.raldanor.common.rmi.ssl.SslRMIServerSocketFactory;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class DefaultAgentCreator implements AgentCreator {

  /**
   * Cache of remote agents keyed by the expanded, normalised URL.
   */
  private final Map<String, Agent> remoteAgents = new HashMap<String, Agent>();

  private final ServiceStrategyFactory serviceStrategyFactory;

  private final Agent localAgent;

  private static JoinPoint.StaticPart ajc$tjp_0;

  private static Annotation ajc$anno$0;

  static {
    ajc$preClinit();
  }

  public DefaultAgentCreator(ServiceStrategyFactory serviceStrategyFactory) throws RemoteException {
    this.serviceStrategyFactory = serviceStrategyFactory;
    ServiceStrategy serviceStrategy = this.serviceStrategyFactory.create(AGENT_NAME);
    this.localAgent = new LocalAgentImpl(serviceStrategy);
  }

  public final Agent create(AgentInfo agentUrl, boolean agentUrlChanged) throws Exception {

    Agent agent;
    // A null agent info and one marked local both get the shared local agent, so no RMI lookup
    // happens for them.
    if ((agentUrl == null) || agentUrl.isLocal()) {
      if (getLog().isDebugEnabled()) {
        getLog().debug("returning LOCAL agent for (" + agentUrl + ")");
      }
      agent = localAgent;
    }
    else {
      if (getLog().isDebugEnabled()) {
        getLog().debug("returning REMOTE agent for (" + agentUrl + ")");
      }
      agent = getRemoteAgent(agentUrl, agentUrlChanged);
    }
    return agent;
  }

  public final Agent create() throws RemoteException {
    RMIClientSocketFactory clientSocketFactory = null;
    RMIServerSocketFactory serverSocketFactory = null;
    if (AgentUtils.useSSL()) {
      getLog().info("Using RMI/SSL");
      clientSocketFactory = new SslRMIClientSocketFactory();
      serverSocketFactory = new SslRMIServerSocketFactory(true);
    }
    else {
      getLog().info("NOT using RMI/SSL");
    }
    // The bind port defaults to 0 when ef.agent.bind.port is unset and is passed on to
    // RemoteAgentImpl; a non-numeric value throws NumberFormatException.
    int port = Integer.parseInt(Utils.getProperty("ef.agent.bind.port", "0"));

    return new RemoteAgentImpl(serviceStrategyFactory.create(AGENT_NAME), port, clientSocketFactory, serverSocketFactory);
  }

  @Override
  public final void clear() {
    remoteAgents.clear();
  }

  @Traced
  private Agent getRemoteAgent(AgentInfo agentInfo, boolean forceLookup) throws Exception {
    try {
      // the lookup runs inside the timing aspect, which reads the @Traced annotation of this method
      JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, agentInfo, Conversions.booleanObject(forceLookup));
      Timing timing = Timing.aspectOf();
      Object[] state = new Object[] { this, agentInfo, Conversions.booleanObject(forceLookup), joinPoint };
      ProceedingJoinPoint proceedingJoinPoint = new DefaultAgentCreator$AjcClosure1(state).linkClosureAndJoinPoint(69648);
      // The @Traced annotation is read by reflection once and then kept in a static field for
      // later calls.
      Annotation annotation = ajc$anno$0;
      if (annotation == null) {
        annotation = DefaultAgentCreator.class.getDeclaredMethod("getRemoteAgent", AgentInfo.class, boolean.class)
            .getAnnotation(Traced.class);
        ajc$anno$0 = annotation;
      }
      return (Agent) timing.addTimingStatistics(proceedingJoinPoint, (Traced) annotation);
    }
    catch (Throwable t) {
      // rethrow lets the checked exceptions from the lookup pass through unchanged, even though
      // they arrive here as Throwable.
      throw rethrow(t);
    }
  }

  private synchronized Agent getRemoteAgent(String agentInfo, boolean forceLookup) throws NotBoundException, MalformedURLException,
      RemoteException, URISyntaxException {
    Agent agent = null;
    // With forceLookup the cache is bypassed, and the fresh registry result replaces any cached
    // entry.
    if (!forceLookup) {
      agent = remoteAgents.get(agentInfo);
    }

    if (agent == null) {
      agent = getAgentFromRegistry(agentInfo);
      remoteAgents.put(agentInfo, agent);
    }
    return agent;
  }

  private Agent getAgentFromRegistry(String agentInfo) throws URISyntaxException, RemoteException, NotBoundException {
    Agent agent = null;
    // Host and port come from the URI; with no port, getPort() gives -1, and LocateRegistry then
    // uses the default registry port 1099.
    URI uri = new URI(agentInfo);
    String host = uri.getHost();
    int port = uri.getPort();
    try {
      // SSL is always tried first, whatever the SSL setting.
      Registry registry = LocateRegistry.getRegistry(host, port, new SslRMIClientSocketFactory());
      agent = (Agent) registry.lookup(AGENT_NAME);
      getLog().info(String.format("EF Agent host (%s) port (%s) found in RMI registry using SSL connection", host, port));
    }
    catch (RemoteException re) {
      // Falls back to a plain registry when SSL is off, or when the SSL attempt failed with a
      // handshake error; any other failure with SSL on is rethrown.
      if (!AgentUtils.useSSL() || ((re instanceof ConnectIOException) && (re.getCause() instanceof SSLHandshakeException))) {
        Registry registry = LocateRegistry.getRegistry(host, port);
        agent = (Agent) registry.lookup(AGENT_NAME);
        getLog().info(String.format("EF Agent host (%s) port (%s) found in RMI registry", host, port));
      }
      else {
        throw re;
      }
    }
    return agent;
  }

  private String convertURL(String agentUrl) {
    String convertedUrl = "";
    if (Utils.isVoid(agentUrl) == false) {
      int first = agentUrl.indexOf("/");
      int last = agentUrl.lastIndexOf("/");
      if (first != (last - 1)) {
        convertedUrl = agentUrl.substring(0, last);
      }
      else {
        convertedUrl = agentUrl;
      }
    }
    return convertedUrl;
  }

  private Log getLog() {
    return LogFactory.getLog(getClass());
  }

  static Agent getRemoteAgentBody(DefaultAgentCreator creator, AgentInfo agentInfo, boolean forceLookup, JoinPoint joinPoint) {
    try {
      String agentUrl = creator.convertURL(agentInfo.getUrl());
      String firstAgentUrl = agentUrl;
      // with a composite agent info, the next URLs are tried until the first one comes back
      while (true) {
        // Each candidate is expanded before use, so placeholders resolve and the expanded text
        // becomes the cache key.
        agentUrl = Utils.expand(agentUrl);
        if (creator.getLog().isDebugEnabled()) {
          creator.getLog().debug("Target EF Agent URL (" + agentUrl + ")");
        }
        try {
          return creator.getRemoteAgent(agentUrl, forceLookup);
        }
        catch (Exception e) {
          // A plain agent info has only one URL, so its failure is final.
          if (!(agentInfo instanceof CompositeAgentInfo)) {
            throw e;
          }
          agentUrl = creator.convertURL(((CompositeAgentInfo) agentInfo).getNextUrl());
          // Stops once cycling through the composite's URLs comes back to the first one, and
          // throws the latest failure.
          if (agentUrl.equalsIgnoreCase(firstAgentUrl)) {
            throw e;
          }
        }
      }
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Builds the static descriptor of getRemoteAgent(AgentInfo, boolean) that is used to make its
   * join point.
   */
  private static void ajc$preClinit() {
    Factory factory = new Factory("DefaultAgentCreator.java", DefaultAgentCreator.class);
    ajc$tjp_0 = factory.makeSJP("method-execution",
        factory.makeMethodSig("2", "getRemoteAgent", "com.raldanor.agent.DefaultAgentCreator",
            "com.raldanor.common.service.AgentInfo:boolean", "agentInfo:forceLookup", "java.lang.Exception",
            "com.raldanor.common.agent.Agent"), 155);
  }

  // rethrows any throwable unchanged, checked ones included
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast to the inferred type T lets a checked Throwable leave without being
    // declared; callers write "throw rethrow(t)" only to satisfy the compiler, because this method
    // never returns.
    throw (T) thrown;
  }

}
