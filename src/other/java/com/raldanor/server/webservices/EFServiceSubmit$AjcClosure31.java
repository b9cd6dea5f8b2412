/*
 * Lets around advice proceed into EFServiceSubmit.getFlowMetadata_aroundBody30 by casting state
 * slots 0 to 3 to the target, two strings and the join point. run's own argument is ignored.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure31 extends AroundClosure {

    public EFServiceSubmit$AjcClosure31(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return EFServiceSubmit.getFlowMetadata_aroundBody30(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (JoinPoint) state[3]);
    }
}
