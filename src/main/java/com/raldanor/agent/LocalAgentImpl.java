/*
 * Runs a Service locally through the agent's strategy, with timing around it. doExecute packs
 * itself, the service and a join point into a LocalAgentImpl$AjcClosure1. It links that closure to
 * a ProceedingJoinPoint and hands it, with the method's Traced annotation, to
 * Timing.addTimingStatistics. The body, doExecute_aroundBody0, marks the service as on the agent
 * side, sets the logging context, dumps the call and executes it through the inherited strategy.
 * The static initializer must have built the join point static part before doExecute is called.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.lang.annotation.Annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

class LocalAgentImpl extends BaseAgentImpl implements Agent {

	private static JoinPoint.StaticPart ajc$tjp_0;
	private static Annotation ajc$anno$0;

	static {
		// Runs before any instance exists, so ajc$tjp_0 is already set when doExecute builds a
		// join point from it.
		ajc$preClinit();
	}

	LocalAgentImpl(ServiceStrategy strategy) {
        super(strategy);
	}

	/* the execution is routed through the Timing aspect, which runs doExecute_aroundBody0 */
	@Override
	@Traced(tag="{$this.toString()} {$0.URI()}")
	Service doExecute(Service service) throws ServiceExecuteException {
        try {
            Service service1 = service;
            JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, service1);
            Timing timing = Timing.aspectOf();
            // Slot order matters: LocalAgentImpl$AjcClosure1.run casts state[0], state[1] and
            // state[2] to this class, Service and JoinPoint.
            Object[] os = new Object[3];
            os[0] = this;
            os[1] = service1;
            os[2] = point;
            ProceedingJoinPoint point1 = ((AroundClosure) new LocalAgentImpl$AjcClosure1(os))
                    .linkClosureAndJoinPoint(69648);
            // The annotation is looked up by reflection only while the static cache is null;
            // afterwards every call reuses the cached value.
            Annotation annotation = ajc$anno$0;
            if (annotation == null) {
                annotation = LocalAgentImpl.class.getDeclaredMethod("doExecute", Service.class)
                        .getAnnotation(Traced.class);
                ajc$anno$0 = annotation;
            }
            return (Service) timing.addTimingStatistics(point1, (Traced) annotation);
        } catch (Throwable undeclared$) {
            // Checked exceptions from the aspect reach the caller unchanged, not wrapped in
            // another exception.
            throw rethrow$(undeclared$);
        }
	}

	static final Service doExecute_aroundBody0(LocalAgentImpl ajc$this, Service service, JoinPoint point) {
        try {
            // Set before the strategy runs and removed in finally, so the flag lasts only for this
            // one execution, even when execute throws.
            service.setAttribute("ON_AGENT_SIDE", Boolean.TRUE);

            try {
                ajc$this.setLoggingContext(service);
                ajc$this.dumpServiceExecution(service);

                return ajc$this.strategy.execute(service, false);

            } finally {
                service.removeAttribute("ON_AGENT_SIDE") ;
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
	}

	private static void ajc$preClinit() {
        Factory factory = new Factory("LocalAgentImpl.java", LocalAgentImpl.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "doExecute", "com.raldanor.agent.LocalAgentImpl",
                "com.raldanor.common.service.Service", "service",
                "com.raldanor.common.strategy.ServiceExecuteException", "com.raldanor.common.service.Service"), 52);
	}

	/* rethrows any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
	}
}
