/*
 * Lets around advice proceed into EFServiceSubmit.runService_aroundBody18 by casting state slots 0
 * to 6 to the target, three strings, an OptionValue array, a StringBuilder and the join point, in
 * that order.
 */
package com.raldanor.server.webservices;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EFServiceSubmit$AjcClosure19 extends AroundClosure {

    public EFServiceSubmit$AjcClosure19(Object[] args) { super(args); }

    public Object run(Object[] _formals_unchanged) {
        Object[] state = super.state;
        return EFServiceSubmit.runService_aroundBody18(
  (EFServiceSubmit) state[0],  (String) state[1],  (String) state[2],  (String) state[3],  (OptionValue[]) state[4],  (StringBuilder) state[5],  (JoinPoint) state[6]);
    }
}
