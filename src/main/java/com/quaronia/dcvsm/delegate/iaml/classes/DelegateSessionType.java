package com.quaronia.dcvsm.delegate.iaml.classes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * <p>Java class for delegate-sessionType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="delegate-sessionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.raldanor.com/2012/Interactive}name"/>
 *         &lt;element ref="{http://www.raldanor.com/2012/Interactive}owner"/>
 *         &lt;element ref="{http://www.raldanor.com/2012/Interactive}status"/>
 *         &lt;element ref="{http://www.raldanor.com/2012/Interactive}execution-host"/>
 *         &lt;element ref="{http://www.raldanor.com/2012/Interactive}property" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "delegate-sessionType", namespace = "http://www.raldanor.com/2012/Interactive", propOrder = {
    "name",
    "owner",
    "status",
    "executionHost",
    "property"
})
public class DelegateSessionType {

    // The propOrder above fixes the child order on output: name, owner, status, execution-host,
    // then the property entries.
    @XmlElement(namespace = "http://www.raldanor.com/2012/Interactive", required = true)
    protected String name;
    @XmlElement(namespace = "http://www.raldanor.com/2012/Interactive", required = true)
    protected String owner;
    // Status is a structured element carrying text and two attributes, not a plain string.
    @XmlElement(namespace = "http://www.raldanor.com/2012/Interactive", required = true)
    protected StatusType status;
    // The XML name execution-host differs from the Java field name, so it is given explicitly.
    @XmlElement(name = "execution-host", namespace = "http://www.raldanor.com/2012/Interactive", required = true)
    protected String executionHost;
    // The schema asks for at least one property element, but nothing here enforces it. An empty or
    // null list writes no property elements.
    @XmlElement(namespace = "http://www.raldanor.com/2012/Interactive", required = true)
    protected List<PropertyType> property;
    // id and type are attributes of delegate-session, not child elements, and they are not
    // namespace qualified.
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "type")
    protected String type;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the owner property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOwner(String value) {
        this.owner = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

    /**
     * Gets the value of the executionHost property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExecutionHost() {
        return executionHost;
    }

    /**
     * Sets the value of the executionHost property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExecutionHost(String value) {
        this.executionHost = value;
    }

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the property property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PropertyType }
     * 
     * 
     */
    public List<PropertyType> getProperty() {
        // Lazily created so this getter never returns null. A session read without properties
        // gives an empty list.
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        // This is the live list, so changes to it show up in the marshalled output.
        return this.property;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

}
