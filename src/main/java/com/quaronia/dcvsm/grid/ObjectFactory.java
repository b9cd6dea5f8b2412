package com.quaronia.dcvsm.grid;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the generated package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

    private static final QName    hostListQName = new QName(
                                                    "http://www.raldanor.com/2000/GRID",
                                                    "host-list");
    private static final QName    clusterQName  = new QName(
                                                    "http://www.raldanor.com/2000/GRID",
                                                    "cluster");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.quaronia.dcvsm.grid
     */
    public ObjectFactory()
    {
    }

    /**
     * Create a new ClusterType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link ClusterType }
     */
    public ClusterType createClusterType()
    {
        // Each create method returns a bare instance with no defaults set; lists inside appear
        // only when their getter is first called.
        return new ClusterType();
    }

    /**
     * Create a new HostListType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link HostListType }
     */
    public HostListType createHostListType()
    {
        return new HostListType();
    }

    /**
     * Create a new AddressListType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link AddressListType }
     */
    public AddressListType createAddressListType()
    {
        return new AddressListType();
    }

    /**
     * Create a new StatusType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link StatusType }
     */
    public StatusType createStatusType()
    {
        return new StatusType();
    }

    /**
     * Create a new AddressType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link AddressType }
     */
    public AddressType createAddressType()
    {
        return new AddressType();
    }

    /**
     * Create a new HostType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link HostType }
     */
    public HostType createHostType()
    {
        return new HostType();
    }

    /**
     * Create a new ResourceType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link ResourceType }
     */
    public ResourceType createResourceType()
    {
        return new ResourceType();
    }

    /**
     * Create a new UsageType object.
     * This constructor can be used to create a Java content tree.
     * 
     * @return
     *         an instance of {@link UsageType }
     */
    public UsageType createUsageType()
    {
        return new UsageType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link HostListType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/GRID", name = "host-list")
    public JAXBElement<HostListType> createHostList(HostListType value)
    {
        // Wrapping gives the value the global element name host-list, which lets it be marshalled
        // as a root element. A null scope marks the declaration as global.
        return new JAXBElement<HostListType>(hostListQName, HostListType.class,
            null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClusterType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.raldanor.com/2000/GRID", name = "cluster")
    public JAXBElement<ClusterType> createCluster(ClusterType value)
    {
        // Same as createHostList, with the element name cluster.
        return new JAXBElement<ClusterType>(clusterQName, ClusterType.class,
            null, value);
    }

}
