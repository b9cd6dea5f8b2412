/*
 * Lets around advice proceed into EFServiceSubmit.runServiceAction_aroundBody20 by casting state
 * slots 0 to 7 to the target, four strings, an OptionValue array, a StringBuilder and the join
 * point, in that order.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure21 extends AroundClosure {

    public EFServiceSubmit$AjcClosure21(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return EFServiceSubmit.runServiceAction_aroundBody20(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (String) state[3],  (String) state[4],  (OptionValue[]) state[5],  (StringBuilder) state[6],  (JoinPoint) state[7]);
    }
}
