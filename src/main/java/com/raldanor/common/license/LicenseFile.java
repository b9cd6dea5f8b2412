/*
 * Loads a license file into memory and answers queries over its contents. A static load method
 * opens a Source for the file through the factory supplied by LicenseUtil. It then calls loadData,
 * which hands this object to LicenseFileParser; the parser reads the source's stream and builds
 * the license groups, and the result is copied into licenseGroups. Both constructors are private,
 * so instances come only from load, and load returns only after parsing succeeded, so the query
 * methods always see a filled list. The lookups walk the groups and their licenses, while
 * wasModified defers to the Source so callers can detect a change.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public class LicenseFile extends DefaultHandler
{
    /*
     * Private attributes
     */
    private File file;   
    private Source source;
    private List<LicenseGroup> licenseGroups = null;
	
    /*
     * Private Constructors
     */
    private LicenseFile(String pathToFile) throws LicenseFileNotFoundException
    {
        // The path is first resolved to a File by LicenseUtil, then the same Source setup as the
        // File constructor runs.
        this(LicenseUtil.getLicenseFile(pathToFile));
    }
	
    private LicenseFile(File file) throws LicenseFileNotFoundException
    {
        // A SourceCreateException becomes a LicenseFileNotFoundException naming the absolute path,
        // and a null Source from the factory is treated the same way, so file is assigned only
        // once a Source exists.
        try {
            SourceFactory factory = LicenseUtil.getSourceFactory();
            source = factory.create(file.getAbsolutePath());
        } catch (SourceCreateException e) {
            throw new LicenseFileNotFoundException(
                            "Error loading the license file (" 
                    + file.getAbsoluteFile() + ")");
        }
        
        if (source == null) {
            throw new LicenseFileNotFoundException(
                    "Unable to find license source");
		} 
		this.file = file;
    } 
	
    private LicenseFile loadData() 
            throws LicenseFileNotFoundException, InvalidLicenseException, InvalidLicenseAttributeException
    {
        //Parse the file and store the data in a specific structure.
        LicenseFileParser lfparser = new LicenseFileParser(this);
	     
        // The parser does all its work inside its constructor and throws on failure, so this copy
        // is reached only with a complete list.
        this.licenseGroups = new ArrayList<LicenseGroup>(lfparser.getLicenseGroups());
	     
        return this;
    }
    
    /*
     * Factory methods
     */
    protected static LicenseFile load(String pathToFile) 
            throws LicenseFileNotFoundException, InvalidLicenseException, InvalidLicenseAttributeException
    {
        // Create the License File based on its path
        LicenseFile lf = new LicenseFile(pathToFile);
        
        return lf.loadData();
    }
	
    protected static LicenseFile load(File file) 
            throws LicenseFileNotFoundException, InvalidLicenseException, InvalidLicenseAttributeException
	{			
        // Create the License File based on the given file
        LicenseFile lf = new LicenseFile(file);
        
        return lf.loadData();
	}
	
    /*
     * Protected methods
     */
    protected File getFile() 
    {
        return file;
    }
    
    protected Source getSource() 
    {
        return source;
    }
    
    protected String getPath() 
    {
        // Falls back to the absolute path when the canonical one cannot be resolved.
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
	
    protected Collection<LicenseGroup> getLicenseGroups()
    {
        return licenseGroups;
    }
	
    protected Collection<LicenseGroup> getLicenseGroups(String product, String release)
    {
        // Both fields compare case-insensitively: for example, product "raldanor pro" and release
        // "5.0" match a group read as "RaldaNor PRO" and "5.0". A null argument matches nothing.
        List<LicenseGroup> result = new ArrayList<LicenseGroup>();
        
        for(LicenseGroup lg : licenseGroups) {
            if(lg.getProduct().equalsIgnoreCase(product)) {
                if(lg.getRelease().equalsIgnoreCase(release)) {
                    result.add(lg);
				} 
			} 
		} 
		return result;
	}
	
    protected Collection<License> getLicenses() 
    {
        List<License> licenses = new ArrayList<License>();
        
        for(LicenseGroup lg : licenseGroups) {
            licenses.addAll(lg.getLicenses());
		}
		return licenses;
	} 
    	
    protected Collection<License> getLicenses(String licenseId) 
    {
        List<License> licenses = new ArrayList<License>();
        
        // Each group keys its licenses by id, so a group yields at most one match, and the same id
        // in several groups gives several results.
        for (LicenseGroup lg : licenseGroups) {
            License license = lg.getLicense(licenseId);
            
            if (license != null) {
                licenses.add(license);
			}
		}
        return licenses;
	}
	
    protected Collection<License> getLicensesBy(String component) 
    {
        List<License> licenses = new ArrayList<License>();
        
        for (LicenseGroup lg : licenseGroups) {
            for(License license : lg.getLicenses()) {
                // Unlike the product and release lookup, component matching is case-sensitive.
                if(license.getComponent().equals(component)) {
                    licenses.add(license);
				}
			}
		}
        return licenses;
	}
	
    protected synchronized boolean wasModified()
    {
        return source.wasModified();
	}
	
    protected boolean exists() 
    {
        return file.exists();
    }
}
