/*
 * Lets the timing aspect run XMLUtils.nodeToStringBody as the proceed step of an around-advice
 * closure.
 */
package com.raldanor.common.utils.xml;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.w3c.dom.Node;

public class NodeToStringClosure extends AroundClosure {
	public NodeToStringClosure(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) throws Throwable {
		Object[] state = super.state;
		// Index order must match the state array that nodeToString fills: node first, then join
		// point.
		Node node = (Node) state[0];
		JoinPoint joinPoint = (JoinPoint) state[1];
		return XMLUtils.nodeToStringBody(node, joinPoint);
	}
}
