/*
 * Lets around advice proceed into EFServiceSubmit.destroyFlow_aroundBody24 with the target, two
 * strings and the join point from state. It returns null because that body yields no value.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure25 extends AroundClosure {

    public EFServiceSubmit$AjcClosure25(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        EFServiceSubmit.destroyFlow_aroundBody24(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (JoinPoint) state[3]);
        return null;
    }
}
