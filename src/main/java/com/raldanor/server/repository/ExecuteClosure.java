/*
 * Carries execute's target instance, URI, request and join point in its state array, in the order
 * built by AbstractRaldaNor.execute. Its run casts them back and returns the ef:result node from
 * executeBody.
 */
package com.raldanor.server.repository;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExecuteClosure extends AroundClosure
{
    public ExecuteClosure(Object[] args)
    {
        super(args);
    }

    public Object run(Object[] args)
    {
        Object[] state = super.state;
        Object ret =
            AbstractRaldaNor.executeBody(
                (AbstractRaldaNor) state[0],
                (String) state[1],
                (HttpServletRequest) state[2],
                (JoinPoint) state[3]);
        return ret;
    }
}
