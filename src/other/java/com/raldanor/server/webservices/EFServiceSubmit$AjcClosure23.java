/*
 * Lets around advice proceed into EFServiceSubmit.getFlowStatus_aroundBody22 using the target, two
 * strings, a StringBuilder and the join point from state. The int result is boxed with
 * Conversions.intObject so run can return it as an Object.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class EFServiceSubmit$AjcClosure23 extends AroundClosure {

    public EFServiceSubmit$AjcClosure23(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return Conversions.intObject(EFServiceSubmit.getFlowStatus_aroundBody22(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (StringBuilder) state[3],  (JoinPoint) state[4]));
    }
}
