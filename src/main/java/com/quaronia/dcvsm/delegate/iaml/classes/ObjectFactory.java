package com.quaronia.dcvsm.delegate.iaml.classes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.quaronia.dcvsm.delegate.iaml.classes package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {
    private final static QName DELEGATE_SESSION_LIST_QNAME = new QName(
            "http://www.raldanor.com/2012/Interactive",
            "delegate-session-list");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.quaronia.dcvsm.delegate.iaml.classes
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DelegateSessionListType }
     *
     */
    public DelegateSessionListType createDelegateSessionListType() {
        // The plain create methods only call constructors. Lists inside the new objects start null
        // and appear on the first getter call.
        return new DelegateSessionListType();
    }

    /**
     * Create an instance of {@link DelegateSessionType }
     *
     */
    public DelegateSessionType createDelegateSessionType() {
        return new DelegateSessionType();
    }

    /**
     * Create an instance of {@link StatusType }
     *
     */
    public StatusType createStatusType() {
        return new StatusType();
    }

    /**
     * Create an instance of {@link PropertyType }
     *
     */
    public PropertyType createPropertyType() {
        return new PropertyType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link DelegateSessionListType }{@code >}
     *
     * @param value
     *            Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}
     *         {@link DelegateSessionListType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2012/Interactive", name = "delegate-session-list")
    public JAXBElement<DelegateSessionListType> createDelegateSessionList(
            DelegateSessionListType value) {
        // Wrapping is needed because DelegateSessionListType has no root element annotation of its
        // own. The null scope makes this a global element.
        return new JAXBElement<DelegateSessionListType>(
                DELEGATE_SESSION_LIST_QNAME, DelegateSessionListType.class,
                null, value);
    }

}
