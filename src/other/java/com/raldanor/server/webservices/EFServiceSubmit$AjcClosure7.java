/*
 * Lets around advice proceed into EFServiceSubmit.isAuthenticated_aroundBody6 using the target,
 * two strings and the join point from state. The boolean result is boxed with
 * Conversions.booleanObject so run can return it as an Object.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class EFServiceSubmit$AjcClosure7 extends AroundClosure {

    public EFServiceSubmit$AjcClosure7(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return Conversions.booleanObject(EFServiceSubmit.isAuthenticated_aroundBody6(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (JoinPoint) state[3]));
    }
}
