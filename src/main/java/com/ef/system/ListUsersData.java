/*
 * Returns a user listing produced by running an XSL filter over a cached users XML file. The cache
 * path comes from the `EF_LIST_USERS_CACHE_FILE` property when that file is readable. Otherwise a
 * system service is called with all repository user names and returns the path of a freshly built
 * cache. The parsed document gets the "search" term stamped on its root element, is transformed
 * with a stylesheet under `EF_ROOT`, and the result is returned as a string.
 */
package com.ef.system;

import com.ef.AbstractScriptlet;
import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ListUsersData extends AbstractScriptlet
{
    /**
     * Scriptlet property that may name an existing cache file.
     */
    private static final String EF_LIST_USERS_CACHE_FILE = "EF_LIST_USERS_CACHE_FILE";
    
    /**
     * Service called to build the cache when the property path is null or unreadable; its output
     * text is the cache file path.
     */
    private static final String EF_LIST_USERS_CACHE_SID = "//com.raldanor.system/store.users.cache.file";
    
    private static final String EF_LIST_USERS_XSL = "/lib/xsl/com.raldanor.users.filter.xsl";
    
    public ListUsersData(ScriptletEnvironment raldanor)
    {
        super(raldanor);
    }
    
    public final String run() throws Exception
    {
        File cacheFile;
        
        String cacheFilename = getProperty(EF_LIST_USERS_CACHE_FILE);
        if (isFileReadable(cacheFilename) == false) {
            Map<String, String> parameters = new HashMap<String, String>();
            // Every entry name under the repository directory is sent as one pipe-separated
            // string.
            parameters.put("usernames", getLoggedUsernames());
            
            Node result = raldanor().execute(EF_LIST_USERS_CACHE_SID, parameters);
            
            // The first EFError in the service result aborts the run, and its exception is kept as
            // the cause.
            EFError error = EfUtils.getFirstEFError(result);
            if (error != null) {
                throw new Exception("Callservice to (" + EF_LIST_USERS_CACHE_SID + ") failed: " + error.getMessage(),
                                    error.toException());
            }
            
            // Whitespace around the path in the service output is trimmed before it is used as a
            // file name.
            cacheFile = new File(XMLUtils.getEfOutputText(result).trim());
        } else {
            cacheFile = new File(cacheFilename);
        }
        
        Document document = XMLUtils.parseAsDocument(cacheFile);
        
        String search = getProperty("search", "");
        
        Element root = (Element)document.getFirstChild();
        // Passes the filter term, or an empty string when absent, to the stylesheet through the
        // root element's attribute.
        root.setAttribute("search", search);
        
        // `EF_ROOT` is read from the environment properties rather than from the scriptlet
        // parameters.
        String xslFilename = efRoot() + EF_LIST_USERS_XSL;
        StreamSource xslStream = new StreamSource(xslFilename);
        
        Transformer transformer = TransformerFactory.newInstance().newTransformer(xslStream);
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new ByteArrayOutputStream());
        transformer.transform(source, result);
        
        // The buffered output bytes are decoded with the platform default charset.
        return ((ByteArrayOutputStream)(result.getOutputStream())).toString();
    }
    
    private String efRoot()
    {
        return raldanor().getEnvironment().getProperty("EF_ROOT");
    }
    
    private boolean isFileReadable(final String filename)
    {
        // A null name counts as unreadable without touching the file system.
        if (filename != null) {
            return Files.isReadable(FileSystems.getDefault().getPath(filename));
        } else {
            return false;
        }
    }
    
    private String getLoggedUsernames() throws Exception
    {
        String repositoryDir = System.getProperty("ef.repository.dir");
        if (EfUtils.isVoid(repositoryDir)) {
            throw new Exception("System property (ef.repository.dir) is null!");
        }
        
        // Each entry name in the repository directory, whether file or directory, is treated as a
        // user name.
        String[] usernames = new File(repositoryDir).list();
        
        StringBuilder sb = new StringBuilder();
        for (String username : usernames) {
            sb.append(username + "|");
        }
        // Drops the trailing separator, so entries "u1" and "u2" give "u1|u2"; with no entries the
        // result stays empty.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }
}
