/*
 * Computes one of four fixed environment values (Java vendor, Java version, host name or Tomcat
 * server info) and passes it to the PropertySetterTask base, whose runExecute stores it under the
 * target property with setNewProperty. The name attribute chooses the value. validateAttributes
 * requires name to be one of the ALLOWED_PROPERTY constants and, through the base class, requires
 * a non-empty target property.
 */
package com.raldanor.ant;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.catalina.util.ServerInfo;
import org.apache.tools.ant.BuildException;

public class GetProperty extends PropertySetterTask
{
    static final String JAVA_VENDOR = "java.vendor";
    static final String JAVA_VERSION = "java.version";
    static final String HOSTNAME = "hostname";
    static final String TOMCAT_VERSION = "tomcat.version";

    /**
     * Used only by validateAttributes; adding a name needs a constant here and a branch in
     * calculateValue.
     */
    private static final Set<String> ALLOWED_PROPERTY = new HashSet<>(Arrays.asList(new String[]{JAVA_VENDOR,
            JAVA_VERSION, HOSTNAME, TOMCAT_VERSION}));

    private String hostName;
    private String name;

    /* Setter methods */
    /**
     * @param hostName
     *            the hostName to set
     */
    public void setHostName(final String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    @Override
    protected String calculateValue() throws BuildException
    {
        String value = "";

        // A null name is rejected by validateAttributes, not here. The empty default is returned
        // only for a name outside the four constants.
        if (name.equals(JAVA_VENDOR))
            value = javaVendor();
        else if (name.equals(JAVA_VERSION))
            value = javaVersion();
        else if (name.equals(HOSTNAME))
            value = hostName();
        else if (name.equals(TOMCAT_VERSION))
            value = tomcatVersion();

        return value;
    }

    @Override
    protected void validateAttributes()
    {
        // The base check runs first, so a missing target property fails before the name is
        // examined.
        super.validateAttributes();

        if (name == null)
            throw new BuildException(translate("get.prop.null.name"));
        else if (!ALLOWED_PROPERTY.contains(name))
            throw new BuildException(translate("get.prop.invalid.attribute", name));
    }

    /* Private methods */
    private String javaVendor()
    {
        String javaVendor = System.getProperty(JAVA_VENDOR);

        // When getJavaHome is set, the current JVM's value is replaced by the result of
        // runExternalProcess. It is given the JVMProperties class name, whose main prints the one
        // named system property.
        if (getJavaHome() != null)
        {
            javaVendor = runExternalProcess(JVMProperties.class.getName(), JAVA_VENDOR);
        }

        return javaVendor;
    }

    private String javaVersion()
    {
        String javaVersion = System.getProperty(JAVA_VERSION);

        if (getJavaHome() != null)
        {
            javaVersion = runExternalProcess(JVMProperties.class.getName(), JAVA_VERSION);
        }

        return javaVersion;
    }

    private String hostName()
    {
        // Orig host name
        String host = hostName;
        if (host == null)
        {
            try
            {
                host = InetAddress.getLocalHost().getHostName();
            }
            catch(UnknownHostException uhe)
            {
                throw new BuildException(translate("get.prop.no.localhost", uhe.getMessage()), getLocation());
            }
        }
        // IP address by name
        try
        {
            InetAddress address = null;
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length > 0)
                address = addresses[0];
            else
                address = InetAddress.getLocalHost();
            // Host name of the first address
            return address.getHostName();
        }
        catch(UnknownHostException uhe)
        {
            throw new BuildException(translate("get.prop.no.hostname", uhe.getMessage()), getLocation());
        }
    }

    private String tomcatVersion()
    {
        // Tomcat's server info string names the server as well as its version.
        return ServerInfo.getServerInfo();
    }

}
