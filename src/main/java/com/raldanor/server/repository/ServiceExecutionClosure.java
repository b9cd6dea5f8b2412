/*
 * The state array holds the target instance, URI, request, response, user, result element and join
 * point, in the same order as the array built in getServiceExecutionNode. run casts each slot back
 * and returns the service node produced by serviceExecutionBody.
 */
package com.raldanor.server.repository;

import com.raldanor.common.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.w3c.dom.Element;

public class ServiceExecutionClosure extends AroundClosure
{
    public ServiceExecutionClosure(Object[] args)
    {
        super(args);
    }

    public Object run(Object[] args)
    {
        Object[] state = super.state;
        Object ret =
            AbstractRaldaNor.serviceExecutionBody(
                (AbstractRaldaNor) state[0],
                (String) state[1],
                (HttpServletRequest) state[2],
                (HttpServletResponse) state[3],
                (User) state[4],
                (Element) state[5],
                (JoinPoint) state[6]);
        return ret;
    }
}
