/*
 * Turns a system ID into a Source. A URL with the file scheme gives a FileSource, the sdftree
 * scheme gives a SdfTreeSource, and any other scheme gives a ResourceSource. Text that does not
 * parse as a URL is tried as a local directory, then as a local file, then as a resource name. An
 * ID for which Utils.isVoid holds gives null rather than an exception, and SourceCreateException
 * from any constructor reaches the caller.
 */
package com.raldanor.common.utils.sources;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Creates the most appropriate Source instance
 */
public class DefaultSourceFactory implements SourceFactory, Serializable
{
    /**
     * @see com.raldanor.common.utils.sources.SourceFactory#create(String)
     */
    public Source create(String systemID) throws SourceCreateException
    {
        Source result;
        if (Utils.isVoid(systemID)) {
            result = null;
        }
        else {
            try {
                URL url = new URL(systemID);
                String protocol = url.getProtocol();
                String path;
                // The plus sign is escaped first because URLDecoder turns '+' into a space, so
                // "file:/tmp/a+b.xml" keeps the path "/tmp/a+b.xml".
                try {
                    // Decodes escapes in the path as UTF-8. For example,
                    // "file:/tmp/my%20dir/a.xml" gives "/tmp/my dir/a.xml".
                    path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch only wraps the
                    // checked exception.
                    throw new RuntimeException("UnsupportedEncodingException", e);
                }
                switch (protocol) {
                    case "file":
                        result = new FileSource(new File(path));
                        break;
                    case "sdftree":
                        result = new SdfTreeSource(new File(path));
                        break;
                    default:
                        // The whole ID is passed, not the decoded path, so ResourceSource looks it
                        // up on the class loader first and then parses it as a URL.
                        result = new ResourceSource(systemID);
                        break;
                }
            }
            catch (MalformedURLException e) {
                // A plain path such as "conf/app.xml" lands here, and a relative path resolves
                // against the working directory as java.io.File does.
                File file = new File(systemID);
                if (file.isDirectory()) {
                    // A folder is followed with the files directly in it.
                    result = new SdfTreeSource(file);
                }
                else if (file.exists()) {
                    result = new FileSource(file);
                }
                else {
                    // We try for the last time!
                    result = new ResourceSource(systemID);
                }
            }
        }
        return result;
    }

}
