/*
 * Closure that the Timing aspect runs for a ConfiguredServlet request. run ignores its arguments,
 * calls doCallBody with the servlet, request, response and join point stored in state at positions
 * 0 to 3, and returns null.
 */
package com.raldanor.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

@SuppressWarnings("all")
//
// Inject support for method timing
//
public class DoCallClosure extends AroundClosure {

	public DoCallClosure(Object[] state) {
		super(state);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		ConfiguredServlet.doCallBody((ConfiguredServlet) state[0], (HttpServletRequest) state[1], (HttpServletResponse) state[2], (JoinPoint) state[3]);
		return null;
	}

}
