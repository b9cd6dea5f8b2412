/*
 * Stateless helper that tells a service's status by building its published form and checking that
 * file, without looking at the catalog entry.
 */
package com.ef.efservice;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

/**
 * Helpers on the services of a plug-in.
 */
public final class EFServiceUtils {

    private EFServiceUtils() {
    }

    /**
     * @return UNPUBLISHED without a published form, PUBLISHED when it holds a service, ERROR when it
     *         cannot be read
     * @throws EFErrorException if the service id or plug-in is not valid
     */
    public static AbstractEFService.ServiceStatus getServiceStatus(final String serviceId, final String plugin,
            final ScriptletEnvironment raldanor) throws EFErrorException {
        // The constructor checks the id and plug-in paths, so an invalid pair throws here instead
        // of giving a status.
        final PublishedEFService published = new PublishedEFService(serviceId, plugin, raldanor);
        if (!published.getFile().exists()) {
            return AbstractEFService.ServiceStatus.UNPUBLISHED;
        }
        try {
            // Parsed only to learn whether it reads; the element is dropped.
            published.read();
            return AbstractEFService.ServiceStatus.PUBLISHED;
        } catch (EFErrorException e) {
            return AbstractEFService.ServiceStatus.ERROR;
        }
    }
}
