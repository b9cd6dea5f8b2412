/*
 * Binds an element of the grid namespace that has no content, only the name, max and value
 * attributes. The numbers are passed in as already-formatted strings, and no numeric conversion
 * happens here.
 */
package com.quaronia.dcvsm.grid;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for resourceType: a resource of a host with its value and, for a measure, its
 * maximum (e.g. <code>&lt;grid:resource name="mem" max="8000.00" value="5000.00"/&gt;</code>).
 * Unset attributes are left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resourceType", namespace = "http://www.raldanor.com/2000/GRID")
public class ResourceType
{

    @XmlAttribute(name = "name")
    protected String name;
    /**
     * A string, so the caller picks the precision, as in "8000.00" in the class example; a plain
     * value resource simply never sets it.
     */
    @XmlAttribute(name = "max")
    protected String max;
    @XmlAttribute(name = "value")
    protected String value;

    public void setName(String value)
    {
        this.name = value;
    }

    public void setMax(String value)
    {
        this.max = value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
