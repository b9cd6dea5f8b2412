/*
 * Binds an address element of the grid namespace through its fields. The text body carries the
 * address and the type attribute carries its kind.
 */
package com.quaronia.dcvsm.grid;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for addressType: an address of a host as text, with its type (e.g.
 * <code>&lt;grid:address type="ipv4"&gt;10.0.0.1&lt;/grid:address&gt;</code>).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addressType", namespace = "http://www.raldanor.com/2000/GRID", propOrder = {
    "value"
})
public class AddressType
{

    @XmlValue
    protected String value;
    // When left null, the attribute is not written at all, because JAXB omits null attributes.
    @XmlAttribute(name = "type")
    protected String type;

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setType(String value)
    {
        this.type = value;
    }
}
