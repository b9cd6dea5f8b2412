/*
 * Runs a service on an agent and returns the agent's result, retrying once with a forced fresh
 * lookup after the first RemoteException. Before each attempt the service is stamped with version
 * and TID attributes, and a finally block strips them together with the cached agent info. Agent
 * info comes either from that cached attribute or from the definition store, keyed by agent name.
 * Scriptlet services ("script" context) get agent info that reports itself local, and their
 * spooler is forced server-local. Every failure ends up as a ServiceExecuteException whose message
 * can name the agent URL.
 */
package com.raldanor.common.service;

import com.raldanor.agent.AgentCreator;
import com.raldanor.common.agent.Agent;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * Default function for service execution
 */
public class DefaultServiceExecutor
            implements
                ServiceExecutor {


    //
    // -------------------------------------------------------- Private attributes
    //
    private final ServiceDefinitionStore store;
    /**
     * Builds the Agent for a given AgentInfo and lookup flag; clear() forwards to it.
     */
    private final AgentCreator agentCreator;

    //
    // -------------------------------------------------------- Constructor
    //

    public DefaultServiceExecutor(ServiceDefinitionStore store, AgentCreator agentCreator) {
        this.store = store;
        this.agentCreator = agentCreator;
    }

    //
    // -------------------------------------------------------- Public methods
    //
    public void clear() {
        agentCreator.clear();
    }


    /**
     * Makes at most two attempts: the first RemoteException sets forceLookup and loops, and a
     * second one is thrown through handleRemoteException. Any other IOException ends the call at
     * once, with no retry.
     */
    public Service execute(Service service) throws ServiceExecuteException {

        try {

            // Set after the first remote failure to retry with a fresh agent lookup
            boolean forceLookup = false;

            // Each pass first builds the agent, outside the inner try, so exceptions from lookup
            // or agent creation skip the finally and go straight to the outer catch.
            while (true) {
                // Retrieve the agent
                Agent agent = getAgentFor(service, forceLookup);

                try {

                    // Called inside the try so that the finally removes the stamped attributes
                    // even when this call or the execution fails.
                    adjust(service);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug("about to execute service (" + service.URI() + ") on agent (" + agent + ")");
                    }

                    // The result replaces service before returning, so the finally strips the
                    // adjustment attributes from the returned object.
                    service = agent.execute(service);
                    return service;

                } catch (java.rmi.RemoteException re) {
                    // Logged on every remote failure, including the first one, which is then
                    // retried.
                    getLog().error("Error executing service (" + service.URI() + ") on agent (" + agent + ")", re);

                    if (forceLookup) {
                        throw handleRemoteException(re, service);
                    }

                    // Because the finally below drops "agent.info.key", the retry reads agent info
                    // from the store again instead of the cached value.
                    forceLookup = true;

                } catch (java.io.IOException ioe) {
                    // This catch must stay after RemoteException, which is a subclass of
                    // IOException.
                    throw handleIOException(ioe);
                } finally {

                    removeAdjustments(service);

                }
            }

        } catch (Exception e) {
            // The ServiceExecuteExceptions built by the handlers above pass through unchanged;
            // anything else is wrapped with an agent location message.
            if (e instanceof ServiceExecuteException) {
                throw (ServiceExecuteException) e;
            }

            throw handleAgentContactException(e, service);
        }
    }

    //
    // -------------------------------------------------------- Private methods
    //

    private void removeAdjustments(Service service) {

        // Clear the agent info cached on the service by findAgentInfo.
        service.removeAttribute("agent.info.key");

        // Undoes the two attributes set by adjust.
        service.removeAttribute("EF_VERSION");

        service.removeAttribute("TID");

        // If the spooler ownership was changed, revert the forced server-local spooler
        if (Boolean.parseBoolean((String) service.getAttribute("OWNERSHIP_CHANGED"))) {
            // Reverts only when OWNERSHIP_CHANGED holds "true", compared ignoring case; a missing
            // or other value leaves the spooler unchanged. The change is persisted through the
            // located SpoolerRepository.
            service.getSpooler().forceServerLocal(false);
            Utils.locate(SpoolerRepository.class).update(service.getSpooler());
        }
    }

    private void adjust(Service service) {
        // The Version and TID travel with the service to the agent.
        service.setAttribute("EF_VERSION", Version.VERSION);
        // The TID comes from the current logging context and may be null.
        service.setAttribute("TID", LoggingContext.getCurrentLoggingContext().get("TID"));
    }

    private Agent getAgentFor(Service service, boolean forceLookup)
                throws Exception {
        return getAgentFrom(findAgentInfo(service), forceLookup);
    }

    private AgentInfo findAgentInfo(Service service) {
        AgentInfo agentInfo = (AgentInfo) service.getAttribute("agent.info.key");

        if (agentInfo == null) {
            // A null result from the store is not cached, so the next call asks the store again.
            agentInfo = store.getAgentInfo(getAgentName(service));

            if (agentInfo != null) {
                service.setAttribute("agent.info.key", agentInfo);
            }
        }

        return wrap(agentInfo, service);
    }

    private AgentInfo wrap(AgentInfo agentInfo, Service service) {
        AgentInfo wrapped = agentInfo;

        // Scriptlet services are forced to run on a local agent
        if ((agentInfo != null) && "script".equals(service.getProperty("EF_CONTEXT"))) {
            // The wrapper makes isLocal() return true; every other accessor still reads the stored
            // info.
            wrapped = new AgentInfoWrapper(agentInfo);

            adjustScriptletSpooler(service.getSpooler());
        }

        return wrapped;
    }

    private void adjustScriptletSpooler(Spooler spooler) {
        // Only spoolers with a non-negative ttl are forced local and persisted.
        if ((spooler != null) && (spooler.ttl() >= 0)) {
            spooler.forceServerLocal(true);
            Utils.locate(SpoolerRepository.class).update(spooler);
        }
    }

    private Agent getAgentFrom(AgentInfo agentInfo, boolean forceLookup)
                throws Exception {

        // forceLookup tells the creator to look the agent up again rather than reuse what it
        // already has.
        Agent agent = agentCreator.create(agentInfo, forceLookup);

        if (getLog().isDebugEnabled()) {
            getLog().debug(agent + " has been created");
        }

        return agent;
    }

    private String getAgentName(Service service) {
        // An explicit EF_AGENT property wins; otherwise the name is derived from the service URI.
        String name = service.getProperty("EF_AGENT");

        if (name == null) {
            name = Utils.uriToAgent(service.URI());
        }

        return name;
    }

    /**
     * Dispatches on the runtime type; anything that is neither a Service nor a Spooler yields an
     * empty string.
     */
    private String getAgentLocationMessage(Object object) {
        if (object instanceof Service) {
            return getAgentLocationMessage((Service) object);
        }

        if (object instanceof Spooler) {
            return getAgentLocationMessage((Spooler) object);
        }

        return "";
    }

    private String getAgentLocationMessage(Spooler spooler) {
        // Produces "EF Agent (<expanded url>) for spooler (<uri>)"; a spooler without an agent
        // gives an expanded empty URL.
        return new StringBuilder().append("EF Agent (").append(Utils.expand(getAgentURL(spooler))).append(") for spooler (")
                    .append(spooler.getURI()).append(")").toString();
    }

    private String getAgentURL(Spooler spooler) {
        String result;

        AgentInfo agentInfo = spooler.getAgent();

        if (agentInfo != null) {
            result = agentInfo.getUrl();
        } else {
            result = "";
        }

        return result;
    }

    private String getAgentLocationMessage(Service service) {
        return new StringBuilder().append("EF Agent (").append(Utils.expand(getAgentURL(service))).append(") for service (")
                    .append(service.URI()).append(")").toString();
    }

    private String getAgentURL(Service service) {
        String result;

        AgentInfo agentInfo = (AgentInfo) service.getAttribute("agent.info.key");

        // Reading the URL also removes the cached agent info from the service as a side effect.
        service.removeAttribute("agent.info.key");

        if (agentInfo != null) {
            result = agentInfo.getUrl();
        } else {
            result = "";
        }

        return result;
    }

    private ServiceExecuteException handleRemoteException(RemoteException re, Object object) {
        if (getLog().isErrorEnabled()) {
            getLog().error("RMI error during service submission", re);
        }

        // Only a ServerError gets the agent location and a hint about the URL; other remote
        // failures get a generic message.
        if (re instanceof java.rmi.ServerError) {
            String msg = "Remote Error contacting (" + getAgentLocationMessage(object) + ")";

            msg += "\n";
            msg += "Are you sure it's the correct URL?";

            return new ServiceExecuteException(msg);
        }

        return new ServiceExecuteException("RMI trouble contacting remote agent");
    }

    private ServiceExecuteException handleAgentContactException(Exception e, Object object) {
        if (getLog().isErrorEnabled()) {
            getLog().error("error contacting agent", e);
        }

        return new ServiceExecuteException("Could not contact the targeted " + getAgentLocationMessage(object));
    }

    private ServiceExecuteException handleIOException(IOException ioe) {
        if (getLog().isErrorEnabled()) {
            getLog().error("I/O error during service submission", ioe);
        }

        return new ServiceExecuteException("I/O trouble contatcing remote agent");
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Delegates everything to the wrapped info except isLocal, which is fixed to true; hashCode
     * and equals also delegate, so the wrapper hashes like the info it wraps.
     */
    private static class AgentInfoWrapper implements AgentInfo {
        private final AgentInfo agentInfo;

        private AgentInfoWrapper(AgentInfo agentInfo) {
            this.agentInfo = agentInfo;
        }

        public String getName() {
            return agentInfo.getName();
        }

        public String getAuthority() {
            return agentInfo.getAuthority();
        }

        public String getUrl() {
            return agentInfo.getUrl();
        }

        public boolean isLocal() {
            return true;
        }

        public String getFile() {
            return agentInfo.getFile();
        }

        public int hashCode() {
            return agentInfo.hashCode();
        }

        public boolean equals(Object obj) {
            return agentInfo.equals(obj);
        }

        public String toString() {
            return new StringBuilder().append("AgentInfo[").append(getUrl()).append('/').append(getName()).append(
                        ", isLocal=").append(true).append(", authority=").append(getAuthority()).append(']').toString();
        }
    }


}
