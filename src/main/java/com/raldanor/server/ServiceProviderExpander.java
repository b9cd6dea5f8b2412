/*
 * Rewrites an agent element in place, replacing each ef:service-provider element with deep copies
 * of the ef:service elements its plugin has published under the data root. Each plugin's folder is
 * also registered with ServiceDefinitionStore as a dependency, so the store can follow changes to
 * the published services. The class has only static members and a private constructor.
 */
package com.raldanor.server;

import com.ef.efservice.PublishedEFService;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SdfConstants;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expands the ef:service-provider elements of an agent (attributes type and plugin) into the
 * services the plugin has published (com.ef.efservice.PublishedEFService): each element is
 * replaced by copies of their ef:service elements.
 */
public final class ServiceProviderExpander {

    private ServiceProviderExpander() {
    }

    /**
     * On return, every ef:service-provider element present on entry has been removed, and the
     * published services of its plugin sit where it stood.
     */
    public static void expandServiceProviders(final Element agent) {
        // getElementsByTagName is live: walked from the end, removing an element leaves the ones
        // still to visit in place.
        final NodeList providers = agent.getElementsByTagName(SdfConstants.SERVICE_PROVIDER_TAG);
        for (int i = providers.getLength() - 1; i >= 0; i--) {
            final Element provider = (Element) providers.item(i);
            final String plugin = provider.getAttribute(SdfConstants.SERVICE_PROVIDER_PLUGIN_ATTR);
            getLog().debug("Expanding service provider of type (" + provider.getAttribute(SdfConstants.SERVICE_PROVIDER_TYPE_ATTR)
                    + ") for plugin (" + plugin + ")");
            // The published folder is looked up from the data root and the plugin attribute. An
            // empty plugin attribute is passed through as is.
            final File published = PublishedEFService.getPublishedFolder(Utils.getEfDataRoot(), plugin);
            // While the store parses an SDF, its services follow the folder and its files (ignored
            // otherwise); before the first publish, the nearest folder above it that exists.
            File watched = published;
            while (watched != null && !watched.isDirectory()) {
                watched = watched.getParentFile();
            }
            // watched is null only when no ancestor of the published folder exists as a directory,
            // and then no dependency is registered.
            if (watched != null) {
                Utils.locate(ServiceDefinitionStore.class).addDependsOn(watched.getPath());
            }
            // The parent is captured before inserting. importNode with deep true copies each
            // published service, with its descendants, into the agent's document, because the
            // published elements belong to another document and cannot be inserted directly.
            final Node parent = provider.getParentNode();
            for (Element service : PublishedEFService.getPublishedServices(Utils.getEfDataRoot(), plugin)) {
                parent.insertBefore(agent.getOwnerDocument().importNode(service, true), provider);
            }
            // The provider is removed only after the loop, because it is the reference node for
            // every insertBefore. Each copy lands just before it, so the services keep their
            // published order. A plugin with no published services simply loses its provider
            // element.
            parent.removeChild(provider);
        }
    }

    private static Log getLog() {
        return LogFactory.getLog(ServiceProviderExpander.class);
    }
}
