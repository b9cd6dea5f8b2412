/*
 * Lombok bean for one licence, plus asList, which builds one bean for each ef:license found
 * anywhere under a licence list. Attributes, units and owners are all kept as strings; unit counts
 * are never parsed, so a non-numeric value passes through unchanged.
 */
package com.raldanor.rest.monitor;

import com.raldanor.common.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A licence in use (ef:license of the licence status): product, type, component, vendor,
 * expiration, licensee, its units (max and used) and their owners.
 */
@Data
public class License {

    private String product;
    private String type;
    private String component;
    private String vendor;
    private String expiration;
    private String licensee;
    private String maxUnits;
    private String usedUnits;
    /**
     * Starts as an empty list so asList can add owners through getOwners; the Lombok setter can
     * replace it.
     */
    private List<Owner> owners = new ArrayList<>();

    /**
     * An owner of units of a licence (ef:owner): a user's session or a host.
     */
    @Data
    public static class Owner {
        private String name;
        private String loginName;
        private String type;
        private String units;
        private String server;
    }

    /**
     * @param list an ef:license-list
     * @return its ef:license
     */
    public static List<License> asList(final Element list) {
        final List<License> licenses = new ArrayList<>();
        // Searches all descendants, so ef:license elements nested deeper than one level are
        // included as well.
        final NodeList nodes = list.getElementsByTagName("ef:license");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element node = (Element) nodes.item(i);
            final License license = new License();
            license.setProduct(node.getAttribute("product"));
            license.setType(node.getAttribute("type"));
            license.setComponent(node.getAttribute("component"));
            license.setVendor(node.getAttribute("vendor"));
            license.setExpiration(node.getAttribute("expiration"));
            license.setLicensee(node.getAttribute("licensee"));
            final Element units = XMLUtils.getFirstChildElementByTagName(node, "ef:units");
            // Without ef:units, maxUnits and usedUnits stay null, while absent attributes
            // elsewhere give "".
            if (units != null) {
                license.setMaxUnits(units.getAttribute("max"));
                // The maximum is an attribute and the used count is the element's text: <ef:units
                // max="10"> 3 </ef:units> gives maxUnits "10" and usedUnits "3".
                license.setUsedUnits(units.getTextContent().trim());
            }
            // Searches every descendant of this licence, so owners are collected wherever they sit
            // under it, but never from another licence.
            final NodeList owners = node.getElementsByTagName("ef:owner");
            for (int j = 0; j < owners.getLength(); j++) {
                final Element element = (Element) owners.item(j);
                final Owner owner = new Owner();
                owner.setName(element.getAttribute("name"));
                // Read from the login-name attribute.
                owner.setLoginName(element.getAttribute("login-name"));
                owner.setType(element.getAttribute("type"));
                owner.setUnits(element.getAttribute("units"));
                owner.setServer(element.getAttribute("server"));
                license.getOwners().add(owner);
            }
            licenses.add(license);
        }
        return licenses;
    }
}
