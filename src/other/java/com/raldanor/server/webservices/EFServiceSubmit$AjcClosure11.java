/*
 * Lets around advice proceed into EFServiceSubmit.getService_aroundBody10 by casting the stored
 * state slots to the target, three strings, a StringBuilder and the join point. The array passed
 * to run is not used.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure11 extends AroundClosure {

    public EFServiceSubmit$AjcClosure11(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return EFServiceSubmit.getService_aroundBody10(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (String) state[3],  (StringBuilder) state[4],  (JoinPoint) state[5]);
    }
}
