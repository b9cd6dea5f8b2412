package com.quaronia.dcvsm.grid;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for hostType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="hostType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}usage"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}job-slots"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}interactive-max-virtual-sessions"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}is-session-manager"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}interactive-console-sessions"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}interactive-virtual-sessions"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}status"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}address-list"/>
 *         &lt;element ref="{http://www.raldanor.com/2000/GRID}resource" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="arch" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="arch-family" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="model" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ncpus" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hostType", namespace = "http://www.raldanor.com/2000/GRID", propOrder = {
    "usage",
    "jobSlots",
    "interactiveMaxVirtualSessions",
    "isSessionManager",
    "interactiveConsoleSessions",
    "interactiveVirtualSessions",
    "status",
    "addressList",
    "resource"
})
public class HostType
{

    // Fields carry the binding (FIELD access), and the XML element order comes from propOrder, not
    // from field order. Usage, status, address-list and resource are the required elements.
    @XmlElement(namespace = "http://www.raldanor.com/2000/GRID", required = true)
    protected UsageType usage;
    // A primitive is never null, so this element is always written; when it is absent on read the
    // value stays 0.
    @XmlElement(name = "job-slots", namespace = "http://www.raldanor.com/2000/GRID")
    protected int jobSlots;
    @XmlElement(name = "interactive-max-virtual-sessions", namespace = "http://www.raldanor.com/2000/GRID")
    protected int interactiveMaxVirtualSessions;
    // Defaults to false. The getter is isIsSessionManager because the property name itself starts
    // with "is".
    @XmlElement(name = "is-session-manager", namespace = "http://www.raldanor.com/2000/GRID")
    protected boolean isSessionManager;
    @XmlElement(name = "interactive-console-sessions", namespace = "http://www.raldanor.com/2000/GRID")
    protected int interactiveConsoleSessions;
    @XmlElement(name = "interactive-virtual-sessions", namespace = "http://www.raldanor.com/2000/GRID")
    protected int interactiveVirtualSessions;
    @XmlElement(namespace = "http://www.raldanor.com/2000/GRID", required = true)
    protected StatusType status;
    @XmlElement(name = "address-list", namespace = "http://www.raldanor.com/2000/GRID", required = true)
    protected AddressListType addressList;
    // May stay null until getResource() is first called; there is no setter, so callers add to the
    // returned list.
    @XmlElement(namespace = "http://www.raldanor.com/2000/GRID", required = true)
    protected List<ResourceType> resource;
    // The String and Integer attributes below stay null until set, and null attributes are left
    // out of the output.
    @XmlAttribute(name = "arch")
    protected String arch;
    @XmlAttribute(name = "arch-family")
    protected String archFamily;
    @XmlAttribute(name = "model")
    protected String model;
    @XmlAttribute(name = "name")
    protected String name;
    // An Integer rather than an int, so a missing ncpus attribute reads as null instead of 0.
    @XmlAttribute(name = "ncpus")
    protected Integer ncpus;
    @XmlAttribute(name = "type")
    protected String type;

    /**
     * Gets the value of the usage property.
     * 
     * @return
     *         possible object is
     *         {@link UsageType }
     *         
     */
    public UsageType getUsage()
    {
        return usage;
    }

    /**
     * Sets the value of the usage property.
     * 
     * @param value
     *        allowed object is
     *        {@link UsageType }
     *        
     */
    public void setUsage(UsageType value)
    {
        this.usage = value;
    }

    /**
     * Gets the value of the jobSlots property.
     * 
     */
    public int getJobSlots()
    {
        return jobSlots;
    }

    /**
     * Sets the value of the jobSlots property.
     * 
     */
    public void setJobSlots(int value)
    {
        this.jobSlots = value;
    }

    /**
     * Gets the value of the interactiveMaxVirtualSessions property.
     * 
     */
    public int getInteractiveMaxVirtualSessions()
    {
        return interactiveMaxVirtualSessions;
    }

    /**
     * Sets the value of the interactiveMaxVirtualSessions property.
     * 
     */
    public void setInteractiveMaxVirtualSessions(int value)
    {
        this.interactiveMaxVirtualSessions = value;
    }

    /**
     * Gets the value of the isSessionManager property.
     * 
     */
    public boolean isIsSessionManager()
    {
        // JavaBeans boolean naming for a property called isSessionManager.
        return isSessionManager;
    }

    /**
     * Sets the value of the isSessionManager property.
     * 
     */
    public void setIsSessionManager(boolean value)
    {
        this.isSessionManager = value;
    }

    /**
     * Gets the value of the interactiveConsoleSessions property.
     * 
     */
    public int getInteractiveConsoleSessions()
    {
        return interactiveConsoleSessions;
    }

    /**
     * Sets the value of the interactiveConsoleSessions property.
     * 
     */
    public void setInteractiveConsoleSessions(int value)
    {
        this.interactiveConsoleSessions = value;
    }

    /**
     * Gets the value of the interactiveVirtualSessions property.
     * 
     */
    public int getInteractiveVirtualSessions()
    {
        return interactiveVirtualSessions;
    }

    /**
     * Sets the value of the interactiveVirtualSessions property.
     * 
     */
    public void setInteractiveVirtualSessions(int value)
    {
        this.interactiveVirtualSessions = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *         possible object is
     *         {@link StatusType }
     *         
     */
    public StatusType getStatus()
    {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *        allowed object is
     *        {@link StatusType }
     *        
     */
    public void setStatus(StatusType value)
    {
        this.status = value;
    }

    /**
     * Gets the value of the addressList property.
     * 
     * @return
     *         possible object is
     *         {@link AddressListType }
     *         
     */
    public AddressListType getAddressList()
    {
        return addressList;
    }

    /**
     * Sets the value of the addressList property.
     * 
     * @param value
     *        allowed object is
     *        {@link AddressListType }
     *        
     */
    public void setAddressList(AddressListType value)
    {
        this.addressList = value;
    }

    /**
     * Gets the value of the resource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the resource property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getResource().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ResourceType }
     * 
     * 
     */
    public List<ResourceType> getResource()
    {
        // Lazy creation means this never returns null. The caller gets the live list, so every add
        // shows up on marshalling.
        if (resource == null) {
            resource = new ArrayList<ResourceType>();
        }
        return this.resource;
    }

    /**
     * Gets the value of the arch property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getArch()
    {
        return arch;
    }

    /**
     * Sets the value of the arch property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setArch(String value)
    {
        this.arch = value;
    }

    /**
     * Gets the value of the archFamily property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getArchFamily()
    {
        return archFamily;
    }

    /**
     * Sets the value of the archFamily property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setArchFamily(String value)
    {
        this.archFamily = value;
    }

    /**
     * Gets the value of the model property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getModel()
    {
        return model;
    }

    /**
     * Sets the value of the model property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setModel(String value)
    {
        this.model = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * Gets the value of the ncpus property.
     * 
     * @return
     *         possible object is
     *         {@link Integer }
     *         
     */
    public Integer getNcpus()
    {
        return ncpus;
    }

    /**
     * Sets the value of the ncpus property.
     * 
     * @param value
     *        allowed object is
     *        {@link Integer }
     *        
     */
    public void setNcpus(Integer value)
    {
        this.ncpus = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getType()
    {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setType(String value)
    {
        this.type = value;
    }

}
