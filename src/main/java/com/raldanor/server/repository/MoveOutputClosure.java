/*
 * The state array holds the result element, the node and the join point, with no target instance
 * since the traced method is static. run passes them to moveOutputBody and returns null.
 */
package com.raldanor.server.repository;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MoveOutputClosure extends AroundClosure
{
    public MoveOutputClosure(Object[] args)
    {
        super(args);
    }

    public Object run(Object[] args)
    {
        Object[] state = super.state;
        AbstractRaldaNor.moveOutputBody(
            (Element) state[0],
            (Node) state[1],
            (JoinPoint) state[2]);
        return null;
    }
}
