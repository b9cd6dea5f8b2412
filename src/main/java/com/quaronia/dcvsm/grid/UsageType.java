package com.quaronia.dcvsm.grid;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for usageType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="usageType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="running-jobs" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "usageType", namespace = "http://www.raldanor.com/2000/GRID")
public class UsageType
{

    /**
     * An Integer, so the attribute is omitted when unset. Both adapters always set it to 0.
     */
    @XmlAttribute(name = "running-jobs")
    protected Integer runningJobs;

    /**
     * Gets the value of the runningJobs property.
     * 
     * @return
     *         possible object is
     *         {@link Integer }
     *         
     */
    public Integer getRunningJobs()
    {
        return runningJobs;
    }

    /**
     * Sets the value of the runningJobs property.
     * 
     * @param value
     *        allowed object is
     *        {@link Integer }
     *        
     */
    public void setRunningJobs(Integer value)
    {
        this.runningJobs = value;
    }

}
