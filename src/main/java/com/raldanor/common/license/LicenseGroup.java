package com.raldanor.common.license;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A container of License tags (with the same name attribute)
 *
 */
class LicenseGroup 
{
	/**
	 * Keyed by license id, so an id is unique within a group. Iteration order is not defined.
	 */
	private final Map<String, License> licenses = new HashMap<String, License>();
	private final String product;
	private final String release;
	private final String format;
	
	/**
	 * Create a product line with the provided name and release 
	 * 
	 * @param product
	 * @param release
	 * @param format
	 * @throws InvalidLicenseException
	 */
	LicenseGroup(String product, String release, String format) 
		throws InvalidLicenseException
	{			
	    // Product and release are required. Format is optional.
	    if(product == null) {
	        throw new InvalidLicenseException("Missing <license-group> \"product\" attribute");
	    }
	    
	    if(release == null) {
	        throw new InvalidLicenseException("Missing <license-group> \"release\" attribute for product: " + product);
	    }
	    
	    this.product = product;
	    this.release = release;
	    // A missing format means "1.0".
	    this.format = format != null ? format : LicenseConstants.DEFAULT_FORMAT;
	}
		
	/**
	 * Creates a product line with the specified properties
	 * 
	 * @param properties
	 * @throws InvalidLicenseException
	 */		
	LicenseGroup(Properties properties) 
		throws InvalidLicenseException
	{
	    // Keys are the lowercase attribute names produced by the parser.
	    this(properties.getProperty(LicenseConstants.ATTR_PRODUCT),
	    		properties.getProperty(LicenseConstants.ATTR_RELEASE),
	    		properties.getProperty(LicenseConstants.ATTR_FORMAT));
	}
	
	/**
	 * Return the product name
	 */
	String getProduct()
	{
	    return product;
	}
	
	/**
	 * Return the release
	 * @return the release
	 */
	String getRelease() 
	{
		return release;
	}

	/**
	 * @return the format
	 */
	String getFormat() 
	{
		return format;
	}

	/**
	 * Return the number of components contained in the product line
	 */
	int size() 
	{
	    return licenses.size();
	} 
	
	/**
	 * Add a license to the product line
	 * 
	 * @param license
	 * @throws InvalidLicenseException
	 * @throws LicenseConflictException
	 */
	void add(License license)
	    throws InvalidLicenseException, LicenseConflictException
	{
	    if(license == null) {
	        throw new InvalidLicenseException("Can not add NULL License");
	    }
	    
	    // The first license with a given id is kept, and any repeat is rejected. The same id in
	    // another group is allowed.
	    if (licenses.containsKey(license.id())) {
	           throw new LicenseConflictException(license);
            } 
            
	    this.licenses.put(license.id(), license);
	}
	
	License getLicense(String licenseId) 
	{
            // Exact-match lookup. Returns null when the id is absent.
            return licenses.get(licenseId);
        }
	
	/**
	 * Return the collection of licenses
	 */
	protected Collection<License> getLicenses() 
	{
	    // A live view of the map values, not a copy.
	    return this.licenses.values();
	}
			
	/**
	 * Describe the Object according to the generated string
	 */
	public String toString() 
	{
	    return "LicenseGroup[product: " + product + ", release: " + release +", format: " + format + ", licenses: " +  this.licenses + "]";     
	}
}
