package com.raldanor.server;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SdfConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Expands the ef:service-provider elements of an agent (attributes type and plugin) into the
 * services the plugin provides. The catalogue of those services belongs to the service manager
 * (com.ef.efservice), which is not part of the build: no provider type is known, so each element
 * is reported and left as it is.
 */
public final class ServiceProviderExpander {

    private ServiceProviderExpander() {
    }

    public static void expandServiceProviders(final Element agent) {
        final NodeList providers = agent.getElementsByTagName(SdfConstants.SERVICE_PROVIDER_TAG);
        for (int i = 0; i < providers.getLength(); i++) {
            final Element provider = (Element) providers.item(i);
            getLog().debug("No service provider of type (" + provider.getAttribute(SdfConstants.SERVICE_PROVIDER_TYPE_ATTR)
                    + ") for plugin (" + provider.getAttribute(SdfConstants.SERVICE_PROVIDER_PLUGIN_ATTR)
                    + "), the element is left as it is");
        }
    }

    private static Log getLog() {
        return LogFactory.getLog(ServiceProviderExpander.class);
    }
}
