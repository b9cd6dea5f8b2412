/*
 * Converter with no state. asServiceEntryList reads a discovery document into ServiceEntry beans,
 * and asService copies a web service description into a Service bean field by field.
 */
package com.raldanor.rest.system;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns what the web service gives about the services of an SDF into the REST entities.
 */
public class ServiceItem {

    /**
     * @param discovery the discovery document of an SDF (ef:discovery/ef:agent/ef:service)
     * @return its services, with their uri //agent/service
     */
    public List<ServiceEntry> asServiceEntryList(final Node discovery) {
        final List<ServiceEntry> entries = new ArrayList<>();
        final NodeList agents = ((Element) discovery).getElementsByTagName("ef:agent");
        // Only the first ef:agent's id is used, even for services under later agents. With no
        // agent the id is "", so a service s1 gets the uri ///s1; with agent a1 it gets //a1/s1.
        final String agent = agents.getLength() > 0 ? ((Element) agents.item(0)).getAttribute("id") : "";
        final NodeList services = ((Element) discovery).getElementsByTagName("ef:service");
        for (int i = 0; i < services.getLength(); i++) {
            final Element service = (Element) services.item(i);
            // ef:name is searched among all descendants of the service; the first match's trimmed
            // text is used, or "" when there is none.
            final NodeList names = service.getElementsByTagName("ef:name");
            final String id = service.getAttribute("id");
            entries.add(new ServiceEntry(id, names.getLength() > 0 ? names.item(0).getTextContent().trim() : "",
                    "//" + agent + "/" + id));
        }
        return entries;
    }

    /**
     * @param webService a service as the web service describes it
     * @return the REST entity of the service
     */
    public Service asService(final com.raldanor.server.webservices.Service webService) {
        final Service service = new Service();
        // The REST uri is the web service's id.
        service.setUri(webService.getId());
        service.setName(webService.getName());
        service.setDescription(webService.getDescription());
        service.setSdf(webService.getSdf());
        service.setOptions(webService.getOptions());
        service.setActions(webService.getActions());
        return service;
    }
}
