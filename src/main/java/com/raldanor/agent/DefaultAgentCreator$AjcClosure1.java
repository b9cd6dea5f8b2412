/*
 * Around-advice closure for DefaultAgentCreator.getRemoteAgent. run() unpacks the state array in
 * the same order getRemoteAgent packs it (creator, agent info, boxed forceLookup, join point) and
 * does the actual lookup through getRemoteAgentBody.
 */
package com.raldanor.agent;

import com.raldanor.common.service.AgentInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class DefaultAgentCreator$AjcClosure1 extends AroundClosure {

  public DefaultAgentCreator$AjcClosure1(Object[] args) {
    super(args);
  }

  public Object run(Object[] _state) {
    Object[] _args = this.state;

    DefaultAgentCreator creator = (DefaultAgentCreator) _args[0];
    AgentInfo agentInfo = (AgentInfo) _args[1];
    boolean forceLookup = Conversions.booleanValue(_args[2]);
    JoinPoint _thisJoinPoint = (JoinPoint) _args[3];

    return DefaultAgentCreator.getRemoteAgentBody(creator, agentInfo, forceLookup, _thisJoinPoint);

  }

}
