/*
 * Serves Service executions to remote callers over RMI, exporting itself on a given port with the
 * given socket factories. doExecute wraps the call in a RemoteAgentImpl$AjcClosure1 and passes it,
 * with its Traced annotation, to the Timing aspect. The body, doExecute_aroundBody0, first rejects
 * clients whose EF_VERSION attribute differs from Version.VERSION, then records the RMI client
 * host. It then flags the service as on the agent side for the span of the strategy's execute
 * call. The static initializer must run before doExecute so that the join point static part
 * exists.
 */
package com.raldanor.agent;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.lang.annotation.Annotation;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

class RemoteAgentImpl extends BaseAgentImpl implements Remote {

    private static JoinPoint.StaticPart ajc$tjp_0;
    private static Annotation ajc$anno$0;

    static {
        ajc$preClinit();
    }

    RemoteAgentImpl(ServiceStrategy strategy, int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException {
        super(strategy);
        // Exporting in the constructor makes the object reachable by remote calls as soon as it is
        // built, before the caller gets the reference back; a failed export surfaces as a
        // RemoteException from the constructor.
        UnicastRemoteObject.exportObject(this, port, csf, ssf);
    }


    /* the execution is routed through the Timing aspect, which runs doExecute_aroundBody0 */
    @Override
    @Traced(tag="{$this.toString()} {$0.URI()}")
	Service doExecute(Service service) throws RemoteException, ServiceExecuteException {
        try {
            Service service1 = service;
            JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, service1);
            Timing timing = Timing.aspectOf();
            // Same slot order that RemoteAgentImpl$AjcClosure1.run reads: agent, service, join
            // point.
            Object[] os = new Object[3];
            os[0] = this;
            os[1] = service1;
            os[2] = point;
            ProceedingJoinPoint point1 = ((AroundClosure) new RemoteAgentImpl$AjcClosure1(os))
                    .linkClosureAndJoinPoint(69648);
            // Reflective lookup happens only while the static cache is still null.
            Annotation annotation = ajc$anno$0;
            if (annotation == null) {
                annotation = RemoteAgentImpl.class.getDeclaredMethod("doExecute", Service.class)
                        .getAnnotation(Traced.class);
                ajc$anno$0 = annotation;
            }
            return (Service) timing.addTimingStatistics(point1, (Traced) annotation);
        } catch (Throwable undeclared$) {
            // Throwables, including the RemoteException from the version check, are rethrown as
            // they are.
            throw rethrow$(undeclared$);
        }
	}


    private void setRMIClientHost(Service service) {
        try {
            // getClientHost only answers on a thread serving an RMI call; a direct local call ends
            // in ServerNotActiveException, which is logged at warn and leaves the attribute unset.
            service.setAttribute("EF_RMI_CLIENT_HOST", UnicastRemoteObject.getClientHost());
        } catch (ServerNotActiveException snae) {
            if (getLogger().isWarnEnabled()) {
                getLogger().warn("No RMI client host in the call", snae);
            }
        }
    }

    private static void checkVersion(Service service) throws RemoteException     {

        String version = (String) service.getAttribute("EF_VERSION");

        // Version.VERSION is the receiver, so a missing attribute (null) counts as a mismatch
        // rather than a NullPointerException and is reported as 'null' in the message.
        if (!Version.VERSION.equals(version)) {
            throw new RemoteException(String.format("Version mismatch: expected '%s' but got '%s'", Version.VERSION, version));
        }
    }

    private Log getLogger() {
    	return LogFactory.getLog(this.getClass());
    }

    static final Service doExecute_aroundBody0(RemoteAgentImpl ajc$this, Service service, JoinPoint point) {
        try {
            /* check that client has same version as us */
            checkVersion(service);

            // Runs after the version check, so a rejected call gets neither the client host nor
            // the agent-side flag.
            ajc$this.setRMIClientHost(service);

            service.setAttribute("ON_AGENT_SIDE", Boolean.TRUE);

            try {
                ajc$this.setLoggingContext(service);

                ajc$this.dumpServiceExecution( service );

                return ajc$this.strategy.execute(service, false);

            } finally {
                service.removeAttribute("ON_AGENT_SIDE") ;
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("RemoteAgentImpl.java", RemoteAgentImpl.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("0", "doExecute", "com.raldanor.agent.RemoteAgentImpl",
                "com.raldanor.common.service.Service", "service",
                "java.rmi.RemoteException:com.raldanor.common.strategy.ServiceExecuteException",
                "com.raldanor.common.service.Service"), 72);
    }

    /* rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
