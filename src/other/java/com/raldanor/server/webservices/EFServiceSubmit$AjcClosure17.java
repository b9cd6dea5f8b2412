/*
 * Lets around advice proceed into EFServiceSubmit.logout_aroundBody16 with the target, one string
 * and the join point taken from state. It returns null because that body yields no value.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure17 extends AroundClosure {

    public EFServiceSubmit$AjcClosure17(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        EFServiceSubmit.logout_aroundBody16(
  (EFServiceSubmit) state[0],  (String) state[1],  (JoinPoint) state[2]);
        return null;
    }
}
