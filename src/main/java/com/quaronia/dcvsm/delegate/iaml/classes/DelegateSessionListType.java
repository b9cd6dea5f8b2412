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
 * <p>Java class for delegate-session-listType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="delegate-session-listType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.raldanor.com/2012/Interactive}delegate-session" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="cluster" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "delegate-session-listType", namespace = "http://www.raldanor.com/2012/Interactive", propOrder = {
    "delegateSession"
})
public class DelegateSessionListType {

    // Bound by field access. The schema asks for one or more delegate-session children, but an
    // instance built in code may hold none, and then none are written.
    @XmlElement(name = "delegate-session", namespace = "http://www.raldanor.com/2012/Interactive", required = true)
    protected List<DelegateSessionType> delegateSession;
    // These attributes stay unqualified even though the package qualifies elements. Either may be
    // null when absent from the XML.
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "cluster")
    protected String cluster;

    /**
     * Gets the value of the delegateSession property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the delegateSession property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDelegateSession().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DelegateSessionType }
     * 
     * 
     */
    public List<DelegateSessionType> getDelegateSession() {
        // Created lazily, so a list read from XML with no delegate-session children still gives an
        // empty list here rather than null.
        if (delegateSession == null) {
            delegateSession = new ArrayList<DelegateSessionType>();
        }
        // This is the live list. Callers add and remove through it, since there is no setter.
        return this.delegateSession;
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

    /**
     * Gets the value of the cluster property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCluster() {
        return cluster;
    }

    /**
     * Sets the value of the cluster property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCluster(String value) {
        this.cluster = value;
    }

}
