/*
 * Builds XML command strings in the RaldaNor `ef` namespace to reset or rename a spooler, or to
 * redirect to the system spooler view. A rename is a reset that carries only a URI and a name.
 * Optional parts are written only when `EfUtils.isVoid` reports them as non-void.
 */
package com.ef.spoolers;

import com.ef.EfUtils;

import org.owasp.encoder.Encode;

public class Spooler {
    public static String rename(final String uri, final String name) {
        // The ttl and expiration time are null, so the output holds only the uri attribute and, if
        // non-void, a name element.
        return reset(uri, name, null, null);
    }

    public static String reset(final String uri, final String name, final String ttl, final String expirationTime) {
        StringBuilder ret = new StringBuilder("<ef:reset-spooler xmlns:ef='http://www.raldanor.com/2000/RaldaNor' uri='");
        ret.append(Encode.forXmlAttribute(uri)).append("'");
        // The ttl goes into an attribute, while the name and expiration time below become child
        // elements, each encoded for its position.
        if (! EfUtils.isVoid(ttl)) {
            ret.append(" ttl='").append(Encode.forXmlAttribute(ttl)).append("'");
        }
        ret.append(">");
        
        if (! EfUtils.isVoid(name)) {
            ret.append("<ef:name>").append(Encode.forXmlContent(name)).append("</ef:name>");
        }
        if (! EfUtils.isVoid(expirationTime)) {
            ret.append("<ef:expiration-time>").append(Encode.forXmlContent(expirationTime)).append("</ef:expiration-time>");
        }
        ret.append("</ef:reset-spooler>");
        return ret.toString();
    }
    
    public static String showSpooler(final String uri) {
        // Defaults to the redirect form.
        return showSpooler(uri, true);
    }
    
    public static String showSpooler(final String uri, final boolean redirect) {
        StringBuilder ret = new StringBuilder();

        if (redirect) {
            ret.append("<ef:redirect xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>");
            // The uri is percent-encoded as a query component, and the whole query is then
            // XML-encoded; for uri "a b" the body reads
            // "?_uri=//com.raldanor.system/show.spooler&amp;_spooler=a%20b".
            ret.append(Encode.forXmlContent("?_uri=//com.raldanor.system/show.spooler&_spooler=" + Encode.forUriComponent(uri)));
            ret.append("</ef:redirect>");
        } else {
            ret.append("<ef:error xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>");
            ret.append("Not yet implemented");

            ret.append("</ef:error>");
        }
        
        return ret.toString();
    }

}
