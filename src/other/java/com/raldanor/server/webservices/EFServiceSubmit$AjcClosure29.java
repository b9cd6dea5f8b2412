/*
 * Lets around advice proceed into EFServiceSubmit.getFlowEntities_aroundBody28 by casting state
 * slots 0 to 5 to the target, four strings and the join point. The array passed to run is not
 * used.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure29 extends AroundClosure {

    public EFServiceSubmit$AjcClosure29(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return EFServiceSubmit.getFlowEntities_aroundBody28(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (String) state[3],  (String) state[4],  (JoinPoint) state[5]);
    }
}
