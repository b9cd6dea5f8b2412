/*
 * The state array holds process's target instance, URI, request, response, the mustExecute flag
 * boxed as an object and the join point, in the order built by AbstractRaldaNor.process. run
 * unboxes the flag with Conversions.booleanValue and returns the ef:result element from
 * processBody.
 */
package com.raldanor.server.repository;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ProcessClosure extends AroundClosure
{
    public ProcessClosure(Object[] args)
    {
        super(args);
    }

    public Object run(Object[] args)
    {
        Object[] state = super.state;
        Object ret =
            AbstractRaldaNor.processBody(
                (AbstractRaldaNor) state[0],
                (String) state[1],
                (HttpServletRequest) state[2],
                (HttpServletResponse) state[3],
                Conversions.booleanValue(state[4]),
                (JoinPoint) state[5]);
        return ret;
    }
}
