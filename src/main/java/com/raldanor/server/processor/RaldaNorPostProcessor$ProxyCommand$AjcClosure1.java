/*
 * Around-closure handed to the timing aspect by ProxyCommand.execute; when run it reads the proxy,
 * document, parameter map and join point from its state array, in that order, and calls runExecute
 * with them.
 */
package com.raldanor.server.processor;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.w3c.dom.Document;

public class RaldaNorPostProcessor$ProxyCommand$AjcClosure1 extends
		AroundClosure {
	public RaldaNorPostProcessor$ProxyCommand$AjcClosure1(Object[] args) {
		super(args);
	}

	public Object run(Object[] args) {
		Object[] state = this.state;
		Document ret = RaldaNorPostProcessor.ProxyCommand
				.runExecute((RaldaNorPostProcessor.ProxyCommand) state[0], (Document) state[1], (Map) state[2],
						(JoinPoint) state[3]);
		return ret;
	}
}
