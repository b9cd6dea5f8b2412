/*
 * Lets around advice proceed into EFServiceSubmit.getFlowPlaces_aroundBody32 by casting the stored
 * state slots to the target, two strings and the join point. run's own argument is ignored.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure33 extends AroundClosure {

    public EFServiceSubmit$AjcClosure33(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return EFServiceSubmit.getFlowPlaces_aroundBody32(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (JoinPoint) state[3]);
    }
}
