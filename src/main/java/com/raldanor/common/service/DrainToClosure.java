/*
 * Runs the body of BaseService.drainTo once timing proceeds, taking the service, reader, target
 * buffer and join point from the state array that drainTo built in that order.
 */
package com.raldanor.common.service;

import java.io.BufferedReader;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Around closure running the timed body of BaseService.drainTo.
 */
public class DrainToClosure extends AroundClosure {

	public DrainToClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = super.state;
		final BaseService service = (BaseService) state[0]; 
		final BufferedReader reader = (BufferedReader) state[1]; 
		final StringBuilder builder = (StringBuilder) state[2]; 
		final JoinPoint joinPoint = (JoinPoint) state[3];
		
		BaseService.performDrainTo(service, reader, builder, joinPoint);
		
		// Null, because drainTo returns nothing.
		return null;
	}

}
