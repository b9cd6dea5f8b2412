/*
 * Runs BaseService.toNode's body once timing proceeds, reading the service and join point from the
 * state array instead of the run arguments.
 */
package com.raldanor.common.service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around closure running the timed body of BaseService.toNode.
 */
public class ToNodeClosure extends AroundClosure {

	public ToNodeClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {

		Object[] state = super.state;
		final BaseService service = (BaseService) state[0]; 
		final JoinPoint joinPoint = (JoinPoint) state[1];
		
		// The built node is what toNode returns.
		return BaseService.performToNode(service, joinPoint);
		
	}

}
