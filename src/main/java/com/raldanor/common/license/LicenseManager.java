package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Entry point for license checks and token handling. Methods report failures through the checked
 * license exceptions they declare.
 */
public interface LicenseManager 
{	
    /**
     * Check if there are tokens available, in case of license with server and called in MONITOR mode
     * 
     * @param request: the servlet request
     * @return true if there are tokens available
     * @throws NoSuchLicenseException 
     * @throws InvalidLicenseIpException 
     * @throws InvalidLicenseVersionException 
     * @throws ExpiredLicenseException 
     * @throws InvalidLicenseException 
     * @throws LicenseConflictException 
     * @throws SystemValidationException
     * @throws LicenseValidationException
     */	
    boolean checkToken(HttpServletRequest request) throws LicenseConflictException, InvalidLicenseVersionException, 
            			InvalidLicenseIpException, ExpiredLicenseException, DocumentValidationException,
                        LicenseValidationException, NoTokenAvailableException, NoSuchLicenseException, 
                        InvalidLicenseException, SystemValidationException;
    
    /**
     * Gets a token, in case of license with server
     * 
     * @param request: the servlet request
     * @return true if a token has been obtained
     * @throws NoSuchLicenseException 
     * @throws InvalidLicenseIpException 
     * @throws InvalidLicenseVersionException 
     * @throws ExpiredLicenseException 
     * @throws InvalidLicenseException 
     * @throws LicenseConflictException 
     * @throws SystemValidationException
     * @throws LicenseValidationException
     */
    boolean getToken(HttpServletRequest request) throws LicenseConflictException, InvalidLicenseVersionException, 
    			InvalidLicenseIpException, ExpiredLicenseException, DocumentValidationException, LicenseValidationException, 
    			NoTokenAvailableException, NoSuchLicenseException, InvalidLicenseException, SystemValidationException;
    
    /**
     * Checks the license file.
     * 
     * @throws LicenseFileNotFoundException
     * @throws InvalidLicenseException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseIpException
     * @throws LicenseValidationException
     * @throws InvalidLicenseVersionException
     * @throws InvalidLicenseAttributeException
     * @throws SystemValidationException 
     */
    void checkLicense() 
				throws LicenseFileNotFoundException, InvalidLicenseException, ExpiredLicenseException, 
        				InvalidLicenseIpException, LicenseValidationException, 
        				InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException;

    /**
     * Performs checks against given license file.
     * 
     * @throws LicenseFileNotFoundException
     * @throws InvalidLicenseException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseIpException
     * @throws LicenseValidationException
     * @throws InvalidLicenseVersionException
     * @throws InvalidLicenseAttributeException
     * @throws SystemValidationException 
     */
    void checkLicense(String path)
                throws LicenseFileNotFoundException, InvalidLicenseException, ExpiredLicenseException, 
                                InvalidLicenseIpException, LicenseValidationException, 
                                InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException; 
             
    /**
     * Checks the license of the given component within the given license group.
     * 
     * @param groupId          the name of the license group (product) to be checked
     * @param component       the name of the license component to be checked
     * @throws LicenseFileNotFoundException if the License File is not found
     * @throws InvalidLicenseException if the License is invalid
     * @throws NoSuchLicenseException 
     * @throws InvalidLicenseAttributeException 
     * @throws LicenseValidationException 
     * @throws ExpiredLicenseException if the License is expired
     * @throws InvalidLicenseIpException if the Ip Address is not enabled
     * @throws InvalidLicenseVersionException if the Product Version is not enabled
     * @throws SystemValidationException 
    */
    void checkLicense(String groupId, String component)
                throws LicenseFileNotFoundException, InvalidLicenseException, NoSuchLicenseException, 
                                ExpiredLicenseException, InvalidLicenseIpException, LicenseValidationException, 
                                InvalidLicenseVersionException, InvalidLicenseAttributeException, SystemValidationException; 
             
    /**
     * Checks if the license is valid.
     * 
     * @throws LicenseConflictException
     * @throws LicenseValidationException
     * @throws ExpiredLicenseException
     * @throws InvalidLicenseIpException
     * @throws InvalidLicenseVersionException
     * @throws InvalidLicenseException
     * @throws SevereLicenseException
     * @throws SystemValidationException 
     */
    void checkLicense(HttpServletRequest request) 
                throws LicenseConflictException, LicenseValidationException, 
                                ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException, 
                                InvalidLicenseException, SevereLicenseException, SystemValidationException;
    
    /**
     * Register a component into LicenseManager
     *      
     * @param component     the component to register
     */
    void register(LicensedComponent component);

    /**
     * Releases the tokens of a licence held by a session; it grants nothing.
     *
     * @param sessionId     the id of the HTTP session holding the tokens
     * @param licenseId     the licence whose tokens are released
     */
    void releaseToken(String sessionId, String licenseId);
    
    /**
     * Return a XML document that describes the status of the
     * globally-unique identifier of the registered services.
     */
    Document getStatus();

    /**
     * Receives the request and a result node and returns a node. It fails with
     * NoSuchLicenseException when no license applies.
     */
    Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException;
    
}
