/*
 * Parses license XML with SAX into a list of LicenseGroup objects, each filled with License
 * entries. The work happens inside the protected constructor, which opens the LicenseFile's Source
 * stream, builds a namespace-aware, non-validating parser with external entity features turned off
 * where supported, and registers itself as the content handler. The startElement and endElement
 * callbacks track which of the ef-licenses, ef-license-group and ef-license elements are open in a
 * flag array, and enforce their nesting as tags start. Errors raised in callbacks or by the parser
 * are stored in parsingException and rethrown once parsing ends, so a constructor that returns
 * means no error was recorded.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseFileParser extends DefaultHandler 
{	
    /*
     * Private attributes
     */

    private LicenseFile licenseFile;      
    /**
     * Holds groups in document order; openLicense relies on the last entry being the group whose
     * start tag was most recently accepted.
     */
    private final List<LicenseGroup> licenseGroups = new ArrayList<LicenseGroup>();
    /**
     * Indexed by the OPEN_ state constants below, each flag is set on a start tag and cleared on
     * the matching end tag.
     */
    private boolean[] parsingStates = new boolean[NUM_PARSING_STATES];
    
    /*
     * Parsing States
     */
    static final int NUM_PARSING_STATES = 5;
    
    static final int OPEN_TAG_LICENSES = 0;
    static final int OPEN_TAG_LICENSE_GROUP = 1;
    static final int CLOSED_TAG_LICENSE_GROUP = 2;
    static final int OPEN_TAG_LICENSE = 3;
    static final int CLOSED_TAG_LICENSE = 4;

    /**
     * Holds the most recent failure; later failures overwrite earlier ones, so only the last one
     * is rethrown.
     */
    private Exception parsingException = null;
    
    private LicenseFileParser() 
    {
        for(int i = 0; i < parsingStates.length; i++) {
            parsingStates[i] = false;
        }
    }
    
    /*
     * Protected Constructors
     */
    protected LicenseFileParser(LicenseFile licenseFile) 
    	throws LicenseFileNotFoundException, InvalidLicenseException, InvalidLicenseAttributeException
    {
        this();
	    
        // A null file and an unreadable stream both surface as LicenseFileNotFoundException, and
        // the unreadable case names the file's path.
        if (licenseFile == null) {
            throw new LicenseFileNotFoundException("Unable to find License file");
        } 
        this.licenseFile = licenseFile;
        
        try {
            // Build the parser according to the associated Source
            buildLicenseFileParser(licenseFile.getSource().getInputStream());
        } catch (IOException ioe) {
            throw new LicenseFileNotFoundException("Unable to read License file (" + licenseFile.getPath() + ")", ioe);
        }
    }
    
    /*
     * SAX parser building method
     */
    private void buildLicenseFileParser(InputStream inputStream) 
            throws InvalidLicenseException, InvalidLicenseAttributeException 
    {   		
        try {
            InputSource inputsource;
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            
            // Namespace awareness makes SAX fill localName, which every element test below
            // compares against.
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            // The features are set on the factory before newSAXParser is called, so the parser it
            // creates inherits them.
            disableExternalEntities(factory);
			
            SAXParser     sp = factory.newSAXParser(); 
            XMLReader xmlReader = sp.getXMLReader();
			
            xmlReader.setContentHandler(this);

            //Set the InputSource 
            inputsource = new InputSource(inputStream);
			
            //Start the parsing on the defined InputSource object 
            xmlReader.parse(inputsource);
            inputStream.close();
        } catch (SAXException sex) {
            // Parser and I/O failures are logged and stored rather than thrown, then handled
            // together with callback errors by throwsParseException.
            getLog().error("", sex);
            parsingException = sex;
		} catch (ParserConfigurationException pce) {
            getLog().error("", pce);
            parsingException = pce;
		} catch (IOException ioe) {
            getLog().error("", ioe);
            parsingException = ioe;
        }
        // throw the exception if the parsing failed
        throwsParseException();
    }

    /*
     * Prevents resolution of external entities and DTDs, where the parser supports it
     */
    private void disableExternalEntities(SAXParserFactory factory)
    {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is tried on its own, so one the parser does not support is logged at debug
        // level and the rest are still applied.
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException | SAXException e) {
                // feature not supported by this parser
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Unsupported parser feature (" + feature + ")");
                }
            }
        }
    }

    private void throwsParseException() throws InvalidLicenseException, InvalidLicenseAttributeException  
    {
        // safety check
        if (parsingException == null) {
            return;
        }
        
        // The two license exception types declared by the constructor pass through unchanged;
        // anything else, including SAX and I/O errors, is wrapped in an InvalidLicenseException
        // naming the file.
        if (parsingException instanceof InvalidLicenseException) {
            throw (InvalidLicenseException) parsingException;
        } 
        if (parsingException instanceof InvalidLicenseAttributeException) {
            throw (InvalidLicenseAttributeException) parsingException;
        }
        // otherwise, wrap it in an InvalidLicenseException
        throw new InvalidLicenseException("Error while parsing License file (" + licenseFile.getFile() + ")",
                parsingException);        
    }
    
    private void setParseException(Exception exc) 
    {
        getLog().error("Error in parsing the license.", exc);
        parsingException = exc; 
    }
    
    /*
     * Protected methods
     */
    protected List<LicenseGroup> getLicenseGroups() 
    { 
        return licenseGroups;
    }

    public void startDocument() 
    {
        // no operations
    }
	 
    public void endDocument() 
    {
        // no operations
    }
	 
    public void startElement (String uri, String localName, 
    		String rawName, Attributes attributes)
    {    		
        if (getLog().isDebugEnabled()) {
            getLog().debug("Tag uri (" + uri + "), localName (" + localName +")");
        }
        // Names are matched case-insensitively, and the state flag is set before the open method
        // runs. The overridden callback cannot declare license exceptions, so any failure,
        // including an unknown tag, is recorded and parsing continues.
        try {
            if(localName.equalsIgnoreCase(LicenseConstants.TAG_LICENSES)) {
                flagState(OPEN_TAG_LICENSES, true);    		
                openLicenses();    	  		    
            } else if(localName.equalsIgnoreCase(LicenseConstants.TAG_LICENSE_GROUP)) {
                flagState(OPEN_TAG_LICENSE_GROUP, true);		   
                openLicenceGroup(attributes);    	  		    
            } else if(localName.equalsIgnoreCase(LicenseConstants.TAG_LICENSE)) {
                flagState(OPEN_TAG_LICENSE, true);    	  		    
                openLicense(attributes);    	  		    
            } else {
                throw new InvalidLicenseException("Bad License format, unkown tag (" +
                        localName + ")");
            }
        } catch (InvalidLicenseException blfe) {
            setParseException(blfe);
        } catch (LicenseException ile) {
            setParseException(ile);
        }
    } 
    
    private void flagState(int state, boolean flag) 
    {    		
        // Out-of-range indexes are ignored here and read as false by state.
        if ((state >= 0) && (state < parsingStates.length)) {
        	parsingStates[state] = flag;
        }
    }     
    
    private boolean state(int state) 
    {
        if ((state >= 0) && (state < parsingStates.length)) {
            return parsingStates[state];
        } 
        return false;
    }

    private void openLicenses() 
    {
        // no specific operations are required
    } 	         
    
    private void openLicenceGroup(Attributes attributes) 
            throws InvalidLicenseException
    {
        // A group is accepted only inside an open root element.
        if (!state(OPEN_TAG_LICENSES)) {
            throw new InvalidLicenseException("EF license root node (" + LicenseConstants.TAG_LICENSES 
                    + ") is not present");
        }
        Properties groupProps = new Properties();
	    
        // Attribute names are lower-cased so they match the lowercase ATTR_ constants; for
        // example, Product="X" is stored under "product". LicenseGroup then rejects a group that
        // lacks product or release.
        for (int i = 0; i < attributes.getLength(); i++) {
            groupProps.setProperty(attributes.getLocalName(i).toLowerCase(), 
                    attributes.getValue(i));
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("License Group properties (" + groupProps + ")");
        }
        licenseGroups.add(new LicenseGroup(groupProps));
    } 
    
    private void openLicense(Attributes attributes) 
        throws InvalidLicenseException, LicenseConflictException, InvalidLicenseAttributeException
    {
        // A license outside an open group is rejected before any attributes are read.
        if (!state(OPEN_TAG_LICENSE_GROUP)) {
            throw new InvalidLicenseException("ef-license tag is not within a ef-license-group");
        }
        Properties licenseProps = new Properties();
	    
        for (int i = 0; i < attributes.getLength(); i++) {
            licenseProps.setProperty(attributes.getLocalName(i).toLowerCase(), attributes.getValue(i));
        }
        
        if (getLog().isDebugEnabled()) {
            getLog().debug("License component properties (" + licenseProps + ")");
        }
        
        // The license is added to the last group in the list, and LicenseGroup.add rejects an id
        // already present in that group.
        LicenseGroup licenseGroup = licenseGroups.get(licenseGroups.size() - 1);
        
        licenseGroup.add(new License(licenseProps, licenseGroup, licenseFile));
    }     

    public void endElement(String uri, String localName, String rawName)
    {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Tag uri (" + uri + "), localName (" + localName +")");
        }
        // Clearing the flag on the end tag makes a later license outside a group, or a later group
        // outside the root, fail the checks in the open methods.
        if(localName.equalsIgnoreCase(LicenseConstants.TAG_LICENSES)) {
            flagState(OPEN_TAG_LICENSES, false);    		
            closeLicenses();    	  		    
            }
        else if(localName.equalsIgnoreCase(LicenseConstants.TAG_LICENSE_GROUP)) {
            flagState(OPEN_TAG_LICENSE_GROUP, false);		   
            closeLicenseGroup();    	  		    
        } else if(localName.equalsIgnoreCase(LicenseConstants.TAG_LICENSE)) {
            flagState(OPEN_TAG_LICENSE, false);    	  		    
            closeLicense();    	  		    
        } else if (getLog().isWarnEnabled()) {
        	// Unknown end tags only log a warning, since their start tag already recorded an
        	// error.
        	getLog().warn("bad license file, unknown URI("+uri+")");
        }
    } 

    
    
    private void closeLicenses() 
    {
        // no specific operations are required
    } 	         
    
    private void closeLicenseGroup() 
    {
        // no specific operations are required
    } 	         
    
    private void closeLicense() 
    {
        // no specific operations are required
    } 	    
    
    private Log getLog() 
    {
        // The logger is looked up on each call rather than held in a field.
        return LogFactory.getLog(getClass());
    }	    
}
