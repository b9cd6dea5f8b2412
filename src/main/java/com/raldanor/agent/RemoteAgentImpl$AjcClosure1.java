/*
 * Closure holding a RemoteAgentImpl, its Service argument and a JoinPoint; running it calls
 * RemoteAgentImpl.doExecute_aroundBody0 with those stored values in that order.
 */
package com.raldanor.agent;

import com.raldanor.common.service.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

 public class RemoteAgentImpl$AjcClosure1 extends AroundClosure{


	public RemoteAgentImpl$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = super.state;
		return RemoteAgentImpl.doExecute_aroundBody0((RemoteAgentImpl)state[0], (Service)state[1], (JoinPoint)state[2]);
	}

}
