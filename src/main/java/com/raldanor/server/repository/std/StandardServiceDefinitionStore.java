/*
 * Service definition store that accepts only single, local agent definitions. Composite agents,
 * and agents whose isLocal is false, are each logged as fatal and refused with IllegalAccessError
 * before super.add runs.
 */
package com.raldanor.server.repository.std;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;

/**
 * This class provides the standard service definition store. This
 * implementation doesn't allow to specify location-list elements and
 * location only if the host is local
 */

public class StandardServiceDefinitionStore extends
        DefaultServiceDefinitionStore {

    public StandardServiceDefinitionStore(final DocumentCache cache,
            ServiceParserFactory factory) {
        super(cache, factory);
    }

    @Override
    public void add(final AgentInfo agentInfo) {
        // This check comes first, so a composite gets the location-list message whatever its own
        // isLocal answer would be.
        if (agentInfo instanceof CompositeAgentInfo) {
            getLog().fatalError(
                    "location (" + agentInfo + ") is not valid!");
            throw new IllegalAccessError(
                    this
                            + ": ef:location-list is not allowed in the standard version");
        }
        // For AgentInfoImpl, isLocal is true when the host is null or expands to a void string. A
        // host that expands to nothing therefore still passes.
        if (!agentInfo.isLocal()) {
            getLog()
                    .fatalError(
                            "this location (" + agentInfo
                                    + ") is not valid!");
            throw new IllegalAccessError(
                    this
                            + ": ef:location is not allowed in the standard version");
        }
        super.add(agentInfo);
    }

    public String toString() {
        return "RaldaNor Standard";
    }
}
