package com.ef.efservice.classes;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for option complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "option", namespace = "http://www.raldanor.com/2000/RaldaNor", propOrder = {
    "content"
})
public class Option {

    // Holds the element's mixed content in document order: text between child elements is kept as
    // String entries, and the listed child elements as JAXBElement entries. Because "option" is
    // one of the allowed children, options can nest inside options, and every listed child may be
    // absent.
    @XmlElementRefs({
        @XmlElementRef(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "file-filter", namespace = "http://www.raldanor.com/2000/RaldaNor", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "option", namespace = "http://www.raldanor.com/2000/RaldaNor", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "option-group", namespace = "http://www.raldanor.com/2000/RaldaNor", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "embed", namespace = "http://www.raldanor.com/2000/RaldaNor", type = JAXBElement.class, required = false)
    })
    @XmlMixed
    protected List<Serializable> content;
    // Every attribute below is optional. A field stays null when its attribute is missing from the
    // XML, and a null field is left out when the object is marshalled back.
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "label")
    protected String label;
    @XmlAttribute(name = "extra")
    protected String extra;
    // Maps the "class" attribute; the field needs another name because "class" is a reserved word
    // in Java.
    @XmlAttribute(name = "class")
    protected String clazz;
    // The readonly, selected, disabled, required and multiple attributes are kept as raw Strings,
    // unlike hidden or multi below. Their values are not parsed as booleans, so callers must
    // compare the text themselves.
    @XmlAttribute(name = "readonly")
    protected String readonly;
    // The width, height and max values are BigInteger and therefore unbounded. Converting them
    // with intValue() silently truncates values outside the int range.
    @XmlAttribute(name = "width")
    protected BigInteger width;
    @XmlAttribute(name = "height")
    protected BigInteger height;
    @XmlAttribute(name = "max")
    protected BigInteger max;
    @XmlAttribute(name = "selected")
    protected String selected;
    @XmlAttribute(name = "disabled")
    protected String disabled;
    @XmlAttribute(name = "required")
    protected String required;
    @XmlAttribute(name = "multiple")
    protected String multiple;
    @XmlAttribute(name = "accept")
    protected String accept;
    // The Boolean flags use the wrapper type, so null (attribute absent) is distinct from false.
    // Auto-unboxing a null value throws NullPointerException.
    @XmlAttribute(name = "hidden")
    protected Boolean hidden;
    @XmlAttribute(name = "multi")
    protected Boolean multi;
    @XmlAttribute(name = "dateformat")
    protected String dateformat;
    @XmlAttribute(name = "altformat")
    protected String altformat;
    // The hyphenated XML name is bound to a camel-case field, so the Java and XML names differ
    // here.
    @XmlAttribute(name = "icon-trigger")
    protected Boolean iconTrigger;
    @XmlAttribute(name = "inline")
    protected Boolean inline;
    @XmlAttribute(name = "filename")
    protected String filename;
    @XmlAttribute(name = "applet")
    protected Boolean applet;
    @XmlAttribute(name = "target")
    protected String target;
    @XmlAttribute(name = "base")
    protected String base;
    @XmlAttribute(name = "filter")
    protected String filter;
    @XmlAttribute(name = "vroot")
    protected String vroot;
    @XmlAttribute(name = "plugin")
    protected String plugin;
    // The XML names use underscores while the field names are camel case. Renaming either side
    // breaks binding to existing documents.
    @XmlAttribute(name = "end_point_sdf")
    protected String endPointSdf;
    @XmlAttribute(name = "end_point_uri")
    protected String endPointUri;
    // Like the other Boolean flags, this is null unless the attribute is present.
    @XmlAttribute(name = "strip-prefix")
    protected Boolean stripPrefix;

    /**
     * Gets the value of the content property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the content property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContent().add(newItem);
     * </pre>
     * 
     */
    public List<Serializable> getContent() {
        // The list is created lazily on first access, so this getter never returns null, even for
        // an element that had no content.
        if (content == null) {
            content = new ArrayList<Serializable>();
        }
        // This returns the live list itself, which is the only way to change content because there
        // is no setter.
        return this.content;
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
        // Passing null removes the attribute from the marshalled output rather than writing an
        // empty value.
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

    /**
     * Gets the value of the label property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Gets the value of the extra property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExtra() {
        return extra;
    }

    /**
     * Sets the value of the extra property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExtra(String value) {
        this.extra = value;
    }

    /**
     * Gets the value of the clazz property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * Sets the value of the clazz property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClazz(String value) {
        this.clazz = value;
    }

    /**
     * Gets the value of the readonly property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReadonly() {
        return readonly;
    }

    /**
     * Sets the value of the readonly property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReadonly(String value) {
        this.readonly = value;
    }

    /**
     * Gets the value of the width property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getWidth() {
        return width;
    }

    /**
     * Sets the value of the width property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setWidth(BigInteger value) {
        this.width = value;
    }

    /**
     * Gets the value of the height property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getHeight() {
        return height;
    }

    /**
     * Sets the value of the height property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setHeight(BigInteger value) {
        this.height = value;
    }

    /**
     * Gets the value of the max property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMax() {
        return max;
    }

    /**
     * Sets the value of the max property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMax(BigInteger value) {
        this.max = value;
    }

    /**
     * Gets the value of the selected property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSelected() {
        return selected;
    }

    /**
     * Sets the value of the selected property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSelected(String value) {
        this.selected = value;
    }

    /**
     * Gets the value of the disabled property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisabled() {
        return disabled;
    }

    /**
     * Sets the value of the disabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisabled(String value) {
        this.disabled = value;
    }

    /**
     * Gets the value of the required property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequired() {
        return required;
    }

    /**
     * Sets the value of the required property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequired(String value) {
        this.required = value;
    }

    /**
     * Gets the value of the multiple property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMultiple() {
        return multiple;
    }

    /**
     * Sets the value of the multiple property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMultiple(String value) {
        this.multiple = value;
    }

    /**
     * Gets the value of the accept property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccept() {
        return accept;
    }

    /**
     * Sets the value of the accept property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccept(String value) {
        this.accept = value;
    }

    /**
     * Gets the value of the hidden property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isHidden() {
        // This may return null when the attribute is absent. Use Boolean.TRUE.equals(isHidden())
        // rather than unboxing.
        return hidden;
    }

    /**
     * Sets the value of the hidden property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setHidden(Boolean value) {
        this.hidden = value;
    }

    /**
     * Gets the value of the multi property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isMulti() {
        return multi;
    }

    /**
     * Sets the value of the multi property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setMulti(Boolean value) {
        this.multi = value;
    }

    /**
     * Gets the value of the dateformat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDateformat() {
        return dateformat;
    }

    /**
     * Sets the value of the dateformat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateformat(String value) {
        this.dateformat = value;
    }

    /**
     * Gets the value of the altformat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAltformat() {
        return altformat;
    }

    /**
     * Sets the value of the altformat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAltformat(String value) {
        this.altformat = value;
    }

    /**
     * Gets the value of the iconTrigger property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIconTrigger() {
        return iconTrigger;
    }

    /**
     * Sets the value of the iconTrigger property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIconTrigger(Boolean value) {
        this.iconTrigger = value;
    }

    /**
     * Gets the value of the inline property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isInline() {
        return inline;
    }

    /**
     * Sets the value of the inline property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setInline(Boolean value) {
        this.inline = value;
    }

    /**
     * Gets the value of the filename property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Sets the value of the filename property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilename(String value) {
        this.filename = value;
    }

    /**
     * Gets the value of the applet property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isApplet() {
        return applet;
    }

    /**
     * Sets the value of the applet property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setApplet(Boolean value) {
        this.applet = value;
    }

    /**
     * Gets the value of the target property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTarget(String value) {
        this.target = value;
    }

    /**
     * Gets the value of the base property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBase() {
        return base;
    }

    /**
     * Sets the value of the base property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBase(String value) {
        this.base = value;
    }

    /**
     * Gets the value of the filter property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilter(String value) {
        this.filter = value;
    }

    /**
     * Gets the value of the vroot property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVroot() {
        return vroot;
    }

    /**
     * Sets the value of the vroot property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVroot(String value) {
        this.vroot = value;
    }

    /**
     * Gets the value of the plugin property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPlugin() {
        return plugin;
    }

    /**
     * Sets the value of the plugin property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPlugin(String value) {
        this.plugin = value;
    }

    /**
     * Gets the value of the endPointSdf property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEndPointSdf() {
        return endPointSdf;
    }

    /**
     * Sets the value of the endPointSdf property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEndPointSdf(String value) {
        this.endPointSdf = value;
    }

    /**
     * Gets the value of the endPointUri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEndPointUri() {
        return endPointUri;
    }

    /**
     * Sets the value of the endPointUri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEndPointUri(String value) {
        this.endPointUri = value;
    }

    /**
     * Gets the value of the stripPrefix property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isStripPrefix() {
        return stripPrefix;
    }

    /**
     * Sets the value of the stripPrefix property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setStripPrefix(Boolean value) {
        this.stripPrefix = value;
    }

}
