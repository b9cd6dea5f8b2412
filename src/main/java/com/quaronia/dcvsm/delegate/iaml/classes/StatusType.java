package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 *
 * <p>Java class for statusType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="statusType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="ef" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="delegate" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusType", namespace = "http://www.raldanor.com/2012/Interactive", propOrder = {
    "value"
})
public class StatusType {

    // Holds the element's text content. With @XmlValue present, JAXB accepts the other mapped
    // fields only as attributes, so a child element cannot be added to this class.
    @XmlValue
    protected String value;
    // ef and delegate are unqualified attributes beside the text. Either may be null when absent
    // from the XML.
    @XmlAttribute(name = "ef")
    protected String ef;
    @XmlAttribute(name = "delegate")
    protected String delegate;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the ef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEf() {
        return ef;
    }

    /**
     * Sets the value of the ef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEf(String value) {
        this.ef = value;
    }

    /**
     * Gets the value of the delegate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDelegate() {
        return delegate;
    }

    /**
     * Sets the value of the delegate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDelegate(String value) {
        this.delegate = value;
    }

}
