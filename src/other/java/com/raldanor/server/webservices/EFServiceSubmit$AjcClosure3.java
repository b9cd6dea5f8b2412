/*
 * Lets around advice proceed into EFServiceSubmit.initSession_aroundBody2 by casting state slots
 * to the target, two strings, a Credentials array and the join point. run's argument is ignored.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure3 extends AroundClosure {

    public EFServiceSubmit$AjcClosure3(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return EFServiceSubmit.initSession_aroundBody2(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (Credentials[]) state[3],  (JoinPoint) state[4]);
    }
}
