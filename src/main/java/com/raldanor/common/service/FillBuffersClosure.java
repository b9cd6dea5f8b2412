/*
 * Runs the body of BaseService.fillBuffers once timing proceeds, taking the service, process and
 * join point from the state array that fillBuffers built in that order.
 */
package com.raldanor.common.service;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around closure running the timed body of BaseService.fillBuffers.
 */
public class FillBuffersClosure extends AroundClosure {

	public FillBuffersClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		final BaseService service = (BaseService) state[0]; 
		final Process process = (Process) state[1]; 
		final JoinPoint joinPoint = (JoinPoint) state[2]; 
		
		BaseService.performFillBuffers(service, process, joinPoint);
		
		// Null, because fillBuffers is void.
		return null;
	}

}
