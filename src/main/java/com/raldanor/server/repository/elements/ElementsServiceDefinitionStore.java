package com.raldanor.server.repository.elements;

import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore;

/**
 * Service definition store of the Elements version. Elements and
 * Professional share the same implementation.
 */
public class ElementsServiceDefinitionStore extends
        ProfessionalServiceDefinitionStore {

    /**
     * Default part constructor
     * @param cache the document cache
     * @param factory the service parser factory
     */
    public ElementsServiceDefinitionStore(final DocumentCache cache,
            final ServiceParserFactory factory) {
        // All Professional rules are inherited, so ef:location-list is rejected here too.
        super(cache, factory);
    }

    // ////////
    // ////// public methods
    // ////////
    /**
     * Returns the name of the store
     * @return the name of the store
     */
    public String toString() {
        // This name prefixes the errors thrown by add, as in "RaldaNor Elements:
        // ef:location-list is not allowed...".
        return "RaldaNor Elements";
    }
}
