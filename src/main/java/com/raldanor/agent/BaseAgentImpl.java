/*
 * Base for agents that run services through a strategy. execute() wraps the subclass's doExecute()
 * in the Timing aspect's around advice. executeAdvice installs the timing statistics carried by
 * the service and times the call, while executeBody publishes the running service in the context
 * so getPrefix() and toString() can describe it. The static join point descriptor is built in the
 * class initializer and must exist before the first execute().
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.timing.Timing;
import com.raldanor.timing.TimingStatistics;
import com.raldanor.timing.TimingUtils;

import java.io.IOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

abstract class BaseAgentImpl implements Agent {

  private static final String AGENT_SERVICE = "agent.service";

  final ServiceStrategy strategy;

  /**
   * Fixed description built at construction from the strategy; toString() returns it whenever no
   * service is running in the current context.
   */
  private final String toString;

  private static JoinPoint.StaticPart ajc$tjp_0;

  static {
    ajc$preClinit();
  }

  BaseAgentImpl(ServiceStrategy strategy) {
    this.strategy = strategy;
    this.toString = String.format("Agent [installed strategies: %s]", strategy);
  }

  @Override
  public final Service execute(Service service) throws IOException, ServiceExecuteException {
    // execution join point handed to the timing aspect advice
    JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, service);
    return (Service) executeAdvice(this, service, joinPoint, Timing.aspectOf(), (ProceedingJoinPoint) joinPoint, service);
  }

  abstract Service doExecute(Service service) throws IOException, ServiceExecuteException;

  /**
   * Returns "authenticating" while an AuthorizationService is running in the current context and
   * "executing" otherwise, including when nothing runs.
   */
  public String getPrefix() {
    Object service = ContextUtils.getContext().get(AGENT_SERVICE);
    if (service instanceof AuthorizationService) {
      return "authenticating";
    }
    else {
      return "executing";
    }
  }

  void dumpServiceExecution(Service service) {
    if (getLogger().isInfoEnabled()) {
      getLogger().info(String.format("Executing '%s'", getServiceInfo(service)));
    }
  }

  /**
   * Appends the phase marker to the URI: an authorization service with URI x gives
   * "x(AUTHENTICATION phase)", any other service just "x".
   */
  private static String getServiceInfo(Service service) {
    String authorizationPhase = (service instanceof AuthorizationService) ? "(AUTHENTICATION phase)" : "";
    return new StringBuilder().append(service.URI()).append(authorizationPhase).toString();
  }

  void setLoggingContext(Service service) {
    LoggingContext ctx = LoggingContext.getCurrentLoggingContext();
    // TID is replaced on every call, whereas uri and EF_USER below are only filled when the
    // logging context does not already hold them.
    ctx.add("TID", service.getAttribute("TID"));

    // if not already set, adds the service URI
    if (ctx.get("uri") == null) {
      ctx.add("uri", service.URI());
    }

    if (ctx.get("EF_USER") == null) {
      ctx.add("EF_USER", service.getProperty("EF_USER"));
    }

    // The client host prefers EF_RMI_CLIENT_HOST and falls back to REMOTE_ADDR when that attribute
    // is void.
    if (Utils.isVoid((String) service.getAttribute("EF_RMI_CLIENT_HOST"))) {
      ctx.add("host", service.getAttribute("REMOTE_ADDR"));
    }
    else {
      ctx.add("host", service.getAttribute("EF_RMI_CLIENT_HOST"));
    }
  }

  ServiceStrategy getStrategy() {
    return strategy;
  }

  @Override
  public final String toString() {
    Object service = ContextUtils.getContext().get(AGENT_SERVICE);
    if (service == null) {
      return toString;
    }
    else {
      return getPrefix();
    }
  }

  private Log getLogger() {
    return LogFactory.getLog(getClass());
  }

  /**
   * The context entry is removed in finally, so a failing doExecute does not leave a service
   * behind that would change toString() and getPrefix().
   */
  private static Service executeBody(BaseAgentImpl agent, Service service, JoinPoint joinPoint)
      throws IOException, ServiceExecuteException {
    // the running service is visible to getPrefix() and toString() while executing
    ContextUtils.getContext().put(AGENT_SERVICE, service);
    try {
      return agent.doExecute(service);
    }
    finally {
      ContextUtils.getContext().remove(AGENT_SERVICE);
    }
  }

  private static Object executeAdvice(BaseAgentImpl agent, Service service, JoinPoint thisJoinPoint, Timing timing,
      ProceedingJoinPoint proceedingJoinPoint, Service timedService) throws IOException, ServiceExecuteException {
    Service result;
    try {
      // Timing statistics travel with the service under the TimingUtils.STATS attribute and are
      // installed before the timed call so this agent records into them.
      Timing.ajc$inlineAccessMethod$com_raldanor_timing_Timing$com_raldanor_timing_TimingUtils$setTimingStatistics((TimingStatistics) timedService.getAttribute("TimingUtils.STATS"));
      long agentTime = System.currentTimeMillis();
      try {
        result = executeBody(agent, service, proceedingJoinPoint);
      }
      finally {
        // This runs even when executeBody throws, so a profiled call always gets its elapsed agent
        // time stored as RMI time.
        if (Timing.ajc$inlineAccessMethod$com_raldanor_timing_Timing$com_raldanor_timing_TimingUtils$isProfiling()) {
          TimingStatistics timingStatistics = TimingUtils.getTimingStatistics();
          if (timingStatistics != null) {
            timingStatistics.setRmiTime(System.currentTimeMillis() - agentTime);
          }
        }
      }
    }
    finally {
      // On the agent side the whole context is cleared after each call, so nothing from this call
      // stays in it.
      if (Utils.makeUtils().onAgentSide()) {
        ContextUtils.clear();
      }
    }
    return result;
  }

  /**
   * Builds the static descriptor of execute() that Factory.makeJP uses on each call; its arguments
   * describe that method's signature.
   */
  private static void ajc$preClinit() {
    Factory factory = new Factory("BaseAgentImpl.java", BaseAgentImpl.class);
    ajc$tjp_0 = factory.makeSJP("method-execution",
        factory.makeMethodSig("11", "execute", "com.raldanor.agent.BaseAgentImpl",
            "com.raldanor.common.service.Service", "service",
            "java.io.IOException:com.raldanor.common.strategy.ServiceExecuteException",
            "com.raldanor.common.service.Service"), 76);
  }

}
