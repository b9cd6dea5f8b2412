/*
 * Binds the base class to the catalog folder and adds two operations on the catalog entry: reading
 * its display name from the XML and deleting the file; neither touches the published form.
 */
package com.ef.efservice;

import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * The catalog entry of a service: services/catalog/&lt;id&gt;.xml of the plug-in.
 */
public class CatalogEFService extends AbstractEFService {

    public CatalogEFService(final String serviceId, final String plugin, final ScriptletEnvironment raldanor)
            throws EFErrorException {
        super(serviceId, plugin, raldanor, "catalog");
    }

    /**
     * @return the text of the service's ef:name, or its id when it has none
     * @throws EFErrorException if the catalog entry cannot be read
     */
    public String getName() throws EFErrorException {
        final Element name = XMLUtils.getFirstElementByTagName(read(), "ef:name");
        // Whitespace around the text is trimmed, so " Foo " gives Foo; an empty ef:name gives an
        // empty string, not the id.
        return name != null ? name.getTextContent().trim() : getServiceId();
    }

    /**
     * @return true if the catalog entry was deleted, false if there is none or it could not be deleted
     */
    public boolean delete() {
        // File.delete reports failure by returning false instead of throwing.
        return getFile().delete();
    }
}
