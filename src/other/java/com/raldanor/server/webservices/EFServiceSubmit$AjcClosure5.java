/*
 * Lets around advice proceed into EFServiceSubmit.authenticate_aroundBody4 by casting state slots
 * to the target, three strings, a Credentials array and the join point. It returns null because
 * that body yields no value.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure5 extends AroundClosure {

    public EFServiceSubmit$AjcClosure5(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        EFServiceSubmit.authenticate_aroundBody4(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (String) state[3],  (Credentials[]) state[4],  (JoinPoint) state[5]);
        return null;
    }
}
