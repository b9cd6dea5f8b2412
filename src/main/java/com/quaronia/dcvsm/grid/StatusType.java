package com.quaronia.dcvsm.grid;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for statusType complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="statusType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="base" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="batch" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ef" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="grid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusType", namespace = "http://www.raldanor.com/2000/GRID")
public class StatusType
{

    /**
     * All four are optional strings and are left out of the output when null. The DCVSM adapter
     * fills only grid and ef; the fake adapter fills all four.
     */
    @XmlAttribute(name = "base")
    protected String base;
    @XmlAttribute(name = "batch")
    protected String batch;
    @XmlAttribute(name = "ef")
    protected String ef;
    /**
     * The DCVSM adapter stores the raw server state name here and the mapped GridML status name in
     * ef.
     */
    @XmlAttribute(name = "grid")
    protected String grid;

    /**
     * Gets the value of the base property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getBase()
    {
        return base;
    }

    /**
     * Sets the value of the base property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setBase(String value)
    {
        this.base = value;
    }

    /**
     * Gets the value of the batch property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getBatch()
    {
        return batch;
    }

    /**
     * Sets the value of the batch property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setBatch(String value)
    {
        this.batch = value;
    }

    /**
     * Gets the value of the ef property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getEf()
    {
        return ef;
    }

    /**
     * Sets the value of the ef property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setEf(String value)
    {
        this.ef = value;
    }

    /**
     * Gets the value of the grid property.
     * 
     * @return
     *         possible object is
     *         {@link String }
     *         
     */
    public String getGrid()
    {
        return grid;
    }

    /**
     * Sets the value of the grid property.
     * 
     * @param value
     *        allowed object is
     *        {@link String }
     *        
     */
    public void setGrid(String value)
    {
        this.grid = value;
    }

}
