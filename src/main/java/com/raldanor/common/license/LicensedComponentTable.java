/*
 * Registry of licensed components keyed by id. The map is static, so every instance shares one set
 * of registrations: register adds or replaces by id, isRegistered looks up an id, iteration yields
 * the stored components, and clearStaticFields empties it for all instances.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Access point for all known licensed components
 * 
 */

public class LicensedComponentTable implements Iterable<LicensedComponent> {

    //////////////////////////////////////////////////
    // STATIC FIELDS
    //////////////////////////////////////////////////

    /* log adapter */

    private static final Log itsLog = LogFactory.getLog(LicensedComponentTable.class.getName());

    private static final Map<String, LicensedComponent> LICENSED_COMPONENTS = new HashMap<>();

    //////////////////////////////////////////////////
    // INSTANCE METHODS
    //////////////////////////////////////////////////

    void register(LicensedComponent component) {
        itsLog.info("Register RaldaNor component (" + component.getId() + ")");
        // A second component with the same id replaces the first.
        LICENSED_COMPONENTS.put(component.getId(), component);
    }

    @Override
    public Iterator<LicensedComponent> iterator() {
        // Iteration order follows the HashMap and is not the registration order.
        return LICENSED_COMPONENTS.values()
                                  .iterator();
    }

    boolean isRegistered(String pluginId) {
        return LICENSED_COMPONENTS.containsKey(pluginId);
    }

    void clearStaticFields() {
        LICENSED_COMPONENTS.clear();
    }
}
