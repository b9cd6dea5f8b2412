/*
 * Deletes each service named in the newline-separated serviceIds property and reports the outcome
 * as one success element or one error. run trims each ID and passes it to deleteService, which
 * checks the service status, unpublishes the service when needed and then deletes its catalog
 * entry. Each ID goes into either a deleted set or a failed set. If any ID fails, run looks up the
 * failed services' names through convertIds, logs them and throws, so a success element is
 * returned only when every ID was deleted.
 */
package com.ef.servicemanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.efservice.AbstractEFService;
import com.ef.efservice.CatalogEFService;
import com.ef.efservice.EFServiceUtils;
import com.ef.efservice.PublishedEFService;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class DeleteService extends AbstractServiceManagerScriptlet {

    public DeleteService(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    @Override
    public final Element run() throws EFErrorException {
        String serviceIds = getRequiredProperty("serviceIds");
        // Any value other than a case-insensitive "true", including a missing property, leaves
        // forceDelete false.
        boolean forceDelete = Boolean.parseBoolean(getProperty("forceDelete", "false"));

        // Collect the list of correctly deleted and failed service IDs.
        Set<String> correct = new HashSet<String>();
        // Because these are sets, an ID listed twice is attempted on each of its lines but counted
        // once; input "a\n a \n\nb" gives a total of 2.
        Set<String> failed = new HashSet<String>();
        // Populate the two sets, one service ID per line.
        for (String serviceId : serviceIds.split("\\n")) {
            serviceId = serviceId.trim();
            // Blank lines, such as one left by a trailing newline, are skipped and not counted.
            if (!serviceId.isEmpty()) {
                if (deleteService(serviceId, forceDelete)) {
                    correct.add(serviceId);
                } else {
                    failed.add(serviceId);
                }
            }
        }
        final int total = correct.size() + failed.size();

        // If there are failures, log and throw an error.
        if (!failed.isEmpty()) {
            Set<String> failedServiceNames = convertIds(failed);
            // This counts distinct names, which can be fewer than the failed IDs when two failed
            // services share a name.
            int failedSize = failedServiceNames.size();
            final String message = String.format(
                    "Unable to delete %d %s (out of %d). Failed service %s: %s.",
                    failedSize,
                    failedSize == 1 ? "service" : "services",
                    total,
                    failedSize == 1 ? "name is" : "names are",
                    StringUtils.join(failedServiceNames, ", "));
            getLog().error(message);
            // Throwing means the caller gets no success element, even when other IDs in the same
            // call were already deleted.
            throw new EFErrorException("Service Manager Error", message);
        }
        return new EFSuccess("Service(s) (" + StringUtils.join(correct, ",") + ") deleted correctly.").toElement();
    }

    /**
     * DeleteService.
     *
     * @param serviceId String
     * @param forceDelete boolean
     * @return false if an error occurred.
     * @throws EFErrorException Exception
     */
    private boolean deleteService(final String serviceId, final boolean forceDelete) throws EFErrorException {
        boolean result = false;
        // Check the Status
        AbstractEFService.ServiceStatus serviceStatus = EFServiceUtils.getServiceStatus(serviceId, getPlugin(), raldanor());
        if (AbstractEFService.ServiceStatus.PUBLISHED == serviceStatus) {
            // A published service is deleted only with forceDelete; otherwise false is returned
            // before anything is changed.
            if (!forceDelete) {
                getLog().error("Unable to delete Service with id (" + serviceId + ") because is in published state.");
                return result;
            } else {
                // Unpublish Service
                PublishedEFService servicePublished = new PublishedEFService(serviceId, getPlugin(), raldanor());
                // The unpublish result only decides whether the debug line is logged; the catalog
                // delete runs either way.
                if (servicePublished.unpublish()) {
                    getLog().debug("Service with id (" + serviceId + ") unpublished for deletion");
                }
            }
        } else if (AbstractEFService.ServiceStatus.ERROR == serviceStatus) {
            // Force delete (Unpublish Service)
            PublishedEFService servicePublished = new PublishedEFService(serviceId, getPlugin(), raldanor());
            // A service in error state is unpublished whether or not forceDelete is set.
            if (servicePublished.unpublish()) {
                getLog().debug("Service with id (" + serviceId + ") with status (error) unpublished for deletion");
            }
        }
        // Delete Catalog
        CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
        // For any other status nothing is unpublished, and the result is the catalog delete result
        // alone.
        return serviceCatalog.delete();
    }

    /**
     * converts serviceIdSet into a set of service names.
     *
     * @param serviceIdSet Set of service IDs
     * @return set of names.
     * @throws EFErrorException Exception
     */
    private Set<String> convertIds(final Set<String> serviceIdSet) throws EFErrorException {
        // Will hold the names.
        final Set<String> serviceNameSet = new HashSet<String>();
        for (String serviceId : serviceIdSet) {
            // A catalog service is built for each failed ID only to read its name.
            final CatalogEFService serviceCatalog = new CatalogEFService(serviceId, getPlugin(), raldanor());
            serviceNameSet.add(serviceCatalog.getName());
        }
        return serviceNameSet;
    }
}
