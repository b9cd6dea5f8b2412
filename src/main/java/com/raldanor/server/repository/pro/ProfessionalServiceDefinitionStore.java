/*
 * Service definition store that rejects composite agent definitions and passes all others to the
 * default store. Error messages start with toString, so the Elements subclass, which overrides it,
 * reports under its own name.
 */
package com.raldanor.server.repository.pro;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;

/**
 * This class provides the professional service definition store. This
 * implementation doesn't allow to specify location-list elements
 */

public class ProfessionalServiceDefinitionStore extends
        DefaultServiceDefinitionStore {

    public ProfessionalServiceDefinitionStore(final DocumentCache cache,
            final ServiceParserFactory factory) {
        super(cache, factory);
    }

    @Override
    public void add(final AgentInfo agentInfo) {
        // A composite is logged as fatal and refused with IllegalAccessError, an Error that catch
        // blocks for Exception do not intercept. It never reaches super.add.
        if (agentInfo instanceof CompositeAgentInfo) {
            getLog().fatalError(
                    "this location (" + agentInfo + ") is not valid!");
            throw new IllegalAccessError(
                    this
                            + ": ef:location-list is not allowed in the professional version");
        }
        super.add(agentInfo);
    }

    public String toString() {
        return "RaldaNor Professional";
    }
}
