/*
 * Closure that stores a LocalAgentImpl, its Service argument and a JoinPoint, and when run calls
 * LocalAgentImpl.doExecute_aroundBody0 with those three stored values.
 */
package com.raldanor.agent;

import com.raldanor.common.service.Service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

 public class LocalAgentImpl$AjcClosure1 extends AroundClosure{


	public LocalAgentImpl$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = super.state;
		return LocalAgentImpl.doExecute_aroundBody0((LocalAgentImpl)state[0], (Service)state[1], (JoinPoint)state[2]);
	}

}
