package com.raldanor.common.license;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base exception for all the checked license related exception
 */
public abstract class LicenseException extends Exception
{	
	/**
	 * The failing license
	 */
	protected License license = null;
	
    /**
     * Constructs a new <code>LicenseException</code> with a default message.
     */
    public LicenseException()
    {
        // Every constructor appends the local host address hint, so building any of these
        // exceptions resolves the host name.
        super("RaldaNor license exception" + suggestIpMessage());
    }

    /**
     * Constructs a new <code>LicenseException</code> with the
     * specified detail message.
     *
     * @param   msg   the detail error message.
     */
    public LicenseException(String msg)
    {
        super(msg + suggestIpMessage());
    }

    /**
     * Constructs a new <code>LicenseException</code> with the
     * specified detail message and nested <code>Throwable</code>.
     *
     * @param   msg   the detail error message.
     * @param   nested the nested <code>Throwable</code>
     */
    public LicenseException(String msg, Throwable nested)
    {
        super(msg + suggestIpMessage(), nested);
    }
    
    /**
     * Constructs a new <code>LicenseException</code> with the
     * specified detail message and originating license.
     *
     * @param   msg   the detail error message.
     * @param   license the originating license
     */
    protected LicenseException(String msg, License license)
    {
        // The license and its file must not be null: both are read while the message is built,
        // before the object exists.
        this(msg + " - license id (" + license.id() + 
    		") - license file (" + license.getLicenseFile().getPath() + ")");
        // Set after the chained constructor; the public constructors leave it null.
        this.license = license;
    }
    
	protected void setLicense(License license) 
	{
		this.license = license;
	}

	/**
	 * @return the license
	 */
	public License getLicense() 
	{
		return license;
	}
    
	/**
	 * @return whether the license is set, or not
	 */
	public boolean hasLicense() 
	{
		if(license != null) return true;
		
		return false;
	}

    /**
     * Looks up the local host name, then every address for that name. On lookup failure it returns
     * a contact message instead of throwing, so a constructor never fails because of DNS.
     */
    private static String suggestIpMessage()
    {	
        try {
        	return "\nPlease request a new license for this host address(es): " + LicenseUtil.toString(InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())); 
        } catch (UnknownHostException uhe) {
        	return "\nRaldaNor is unable to retrieve its host ip address. Please contact your system administrator\n" + uhe;
        }
    }
}
