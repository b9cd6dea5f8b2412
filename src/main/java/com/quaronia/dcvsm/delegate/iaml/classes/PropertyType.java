/*
 * Binds a property element of the interactive namespace through its fields, not through getters:
 * the body text comes from value and the id attribute from id.
 */
package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for propertyType: a named property of a delegate session as text (e.g.
 * <code>&lt;ia:property id="session-type"&gt;Virtual&lt;/ia:property&gt;</code>).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "propertyType", namespace = "http://www.raldanor.com/2012/Interactive", propOrder = {
    "value"
})
public class PropertyType {

    // @XmlValue makes this field the element's text, so propOrder lists only it and the id is
    // written as an attribute.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "id")
    protected String id;

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(String value) {
        this.id = value;
    }
}
