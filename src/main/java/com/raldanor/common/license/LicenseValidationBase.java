package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class which can be used for the default licenses validation.
 * 
 */

abstract class LicenseValidationBase {

    /**
     * <i><b>Log</b></i>
     * 
     */

    @SuppressWarnings("hiding")
    private static final Log itsLog = LogFactory.getLog(LicenseValidationBase.class);

    /**
     * <i><b>Public key</b></i>
     * 
     */

    private static PublicKey publicKey;

    // static initializer to inits public key

    static {
        // Runs once when the class loads. Any failure here is rethrown as an Error, so the class
        // cannot be initialised and every later use of it fails.
        try {
            // The key is looked up first at the classpath root, then relative to the package of
            // LicenseManager.
            InputStream inputStream = LicenseManager.class.getResourceAsStream("/license.epk");
            if (inputStream == null) {
                inputStream = LicenseManager.class.getResourceAsStream("license.epk");
            }
            if (inputStream == null) {
                // Error is not an Exception, so it passes through the catch below and keeps this
                // message.
                throw new Error("Unable to load EF Public Key, ef.jar has been tampered!");
            }
            final BufferedInputStream keyInputStream = new BufferedInputStream(inputStream);
            try {
                KeyFactory keyFactory;
                final int bytes = keyInputStream.available();
                // The buffer size comes from available(). When that reports 0 or 1, a 512-byte
                // buffer is used instead.
                final byte[] encKey = new byte[bytes > 1 ? bytes : 512];
                keyInputStream.read(encKey);
                keyFactory = KeyFactory.getInstance("DSA");
                // The resource must hold an X.509 encoded DSA public key. Otherwise generatePublic
                // throws and class loading fails.
                publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encKey));
            } finally {
                keyInputStream.close();
            }
        } catch (Exception e) {
            throw new Error("Unable to load EF Public Key", e);
        }
    }

    /**
     * <i><b>XML Handled Tags</b></i>
     * 
     * <p>
     * List containing all the XML tags that will be serialized during the
     * signing process.
     * 
     * @see #createHandledTags()
     * 
     */

    private List<String> handledTags;

    /**
     * <i><b>XML Handled Attributes</b></i>
     * 
     * <p>
     * Map containing all the attributes to be serialized during the signing
     * process.
     * 
     * @see #createHandledAttributes()
     * 
     */

    private Map<String, List<String>> handledAttributes;

    /**
     * <i><b>XML Handled Text Children</b></i>
     * 
     * <p>
     * List containing all the XML tags whose child text node will be
     * serialized during the signing process.
     * 
     * @see #createHandledTextChildren()
     * 
     */

    private List<String> handledTextChildren;

    /**
     * <i><b>Private key</b></i>
     * 
     */

    private PrivateKey privateKey;

    /**
     * Creates an instance and initializes the handled tags, attributes and
     * text children.
     * 
     */

    protected LicenseValidationBase() {
        // These are overridable methods called from the constructor, so a subclass override runs
        // before that subclass's own fields are initialised.
        handledTags = createHandledTags();
        handledAttributes = createHandledAttributes();
        handledTextChildren = createHandledTextChildren();
    }

    /**
     * Returns all the XML tags whose child text node will be serialized during
     * the signing process.
     * 
     */

    protected List<String> createHandledTextChildren() {
        // Text is written for these tags on their own, whether or not the tag itself is handled.
        // Only text before the next start or end tag is kept.
        final List<String> list = new ArrayList<>();
        list.add("ef:action");
        list.add("ef:when-acl");
        list.add("ef:otherwise");
        return list;
    }

    /**
     * Returns all the attributes to be serialized during the signing process.
     * 
     */

    protected Map<String, List<String>> createHandledAttributes() {
        // Keys are qualified tag names and values are attribute local names. An attribute is
        // written only if its tag is also in createHandledTags. Attributes come out in document
        // order, not list order.
        final Map<String, List<String>> map = new HashMap<>();
        List<String> list;

        // Canonicalize Agents
        list = new ArrayList<>();
        list.add("id");
        list.add("authority");
        map.put("ef:agent", list);

        // Canonicalize Spoolers
        list = new ArrayList<>();
        list.add("server");
        list.add("agent");
        list.add("ttl");
        map.put("ef:spooler", list);

        // Canonicalize Service locations
        list = new ArrayList<>();
        list.add("policy");
        map.put("ef:location-list", list);

        list = new ArrayList<>();
        list.add("host");
        list.add("port");
        map.put("ef:location", list);

        // Canonicalize Configuration chunks
        list = new ArrayList<>();
        list.add("xml");
        map.put("ef:include", list);

        // Canonicalize "ef:embed"
        list = new ArrayList<>();
        list.add("uri");
        map.put("ef:embed", list);

        // Canonicalize "ef:folder"
        list = new ArrayList<>();
        list.add("id");
        map.put("ef:folder", list);

        // Canonicalize "ef:service"
        list = new ArrayList<>();
        list.add("id");
        list.add("authority");
        list.add("hidden");
        list.add("ttl");
        map.put("ef:service", list);

        // Canonicalize "ef:option"
        list = new ArrayList<>();
        list.add("id");
        list.add("extra");
        list.add("type");
        list.add("width");
        list.add("height");
        list.add("multiple");
        list.add("multi");
        list.add("target");
        map.put("ef:option", list);

        // Canonicalize "ef:action"
        list = new ArrayList<>();
        list.add("id");
        list.add("confirm");
        list.add("type");
        list.add("context");
        map.put("ef:action", list);

        // Canonicalize "ef:apply-acl"
        list = new ArrayList<>();
        list.add("select");
        list.add("selectorType");
        list.add("priority");
        map.put("ef:apply-acl", list);

        // Canonicalize "ef:when-acl"
        list = new ArrayList<>();
        list.add("select");
        list.add("selectorType");
        list.add("priority");
        map.put("ef:when-acl", list);

        return map;
    }

    /**
     * Returns all the XML tags that will be serialized during the signing
     * process.
     * 
     */

    protected List<String> createHandledTags() {
        // Output follows document order, not the order of this list. Changing the contents changes
        // the signed bytes, so signatures made with the old set stop verifying.
        final List<String> list = new ArrayList<>();

        // Agents
        list.add("ef:agent");
        list.add("ef:spooler");
        // Locations
        list.add("ef:location-list");
        list.add("ef:location");

        list.add("ef:include");
        list.add("ef:embed");
        list.add("ef:folder");

        list.add("ef:service");

        // Canonicalize "ef:option"
        list.add("ef:option");

        // Canonicalize "ef:action"
        list.add("ef:action");

        // Canonicalize "ef:apply-acl", "ef:choose-acl", "ef:when-acl",
        // "ef:otherwise"
        list.add("ef:apply-acl");
        list.add("ef:choose-acl");
        list.add("ef:when-acl");
        list.add("ef:otherwise");

        return list;
    }

    /**
     * Creates the private key starting from a pkcs8 encoded private key file
     * 
     */

    protected void createPrivateKey(String privateKeyPath) throws FileNotFoundException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {

        // The key is loaded at most once per instance. While a key is set, later calls with a
        // different path are ignored.
        if (privateKey == null) {

            KeyFactory keyFactory;
            FileInputStream keyfis = new FileInputStream(privateKeyPath);
            try {

                byte[] encKey = new byte[keyfis.available()];
                keyfis.read(encKey);
                keyFactory = KeyFactory.getInstance("DSA");

                // The file must hold a PKCS#8 encoded DSA private key.
                setPrivateKey(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encKey)));
            } finally {
                keyfis.close();
            }
        }
    }

    protected void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    protected Log getLog() {
        return itsLog;
    }

    protected static PublicKey getPublicKey() {
        return publicKey;
    }

    protected PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns an array containing a serialization of the specified document.
     * 
     * <p>
     * Only tags, attributes and text children specified in the
     * {@link #handledTags}, {@link #handledAttributes}
     * {@link #handledTextChildren} lists are serialized, all the others are
     * ignored.
     * 
     */

    protected byte[] toByteArray(Document document, String component, String vendor) {

        // The result is the filtered document followed by component and vendor, e.g. component "x"
        // and vendor "y" make it end with "componentxvendory".
        final ValidationHandler handler = transform(document);

        // append component and vendor
        handler.append("component", component);
        handler.append("vendor", vendor);

        final byte[] docAsByteArray = handler.toByteArray();
        if (docAsByteArray != null) {
            itsLog.debug("Number of bytes per Document (" + docAsByteArray.length + ")");
        }
        return docAsByteArray;

    }

    /**
     * Same serialisation, but without the component and vendor suffix and not converted to bytes.
     */
    String toString(Document document) {
        final ValidationHandler handler = transform(document);
        return handler.builder.toString();
    }

    /**
     * A new factory and handler are made on each call, so serialisations never share builder
     * state.
     */
    private ValidationHandler transform(Document document) {
        final TransformerFactory factory = TransformerFactory.newInstance();
        try {
            final ValidationHandler handler = createValidationHandler();
            final Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(document), new SAXResult(handler));

            return handler;
        } catch (TransformerConfigurationException tce) {
            throw new RuntimeException("Error configuring Transformer: " + tce.getMessage());
        } catch (TransformerException te) {
            throw new RuntimeException("Error during Document transformation: "
                    + te.getMessage());
        }
    }

    protected boolean isHandled(String name) {
        return handledTags.contains(name);
    }

    /**
     * Returns false for any tag without an attribute list, even when the tag itself is handled.
     */
    protected boolean isHandled(String name, String attrName) {

        boolean isHandled = false;
        if (handledAttributes.containsKey(name)) {
            List<String> attributes = handledAttributes.get(name);
            isHandled = attributes.contains(attrName);
        }

        return isHandled;
    }

    protected boolean isTextChildHandled(String name) {
        return handledTextChildren.contains(name);
    }

    /**
     * Overriding this changes the canonical form, which must match the one used when the signature
     * was made.
     */
    protected ValidationHandler createValidationHandler() {
        final ValidationHandler handler = new ValidationHandler();
        return handler;
    }

    //////////////////////////////////////////////////
    // INNER CLASSES
    //////////////////////////////////////////////////

    /**
     * Inner class that generates a canonical representation of selected XML
     * elements and their attributes.
     * 
     */

    protected class ValidationHandler extends DefaultHandler {

        /**
         * Output has no separators: the tag name, then name and value of each selected attribute,
         * then text. E.g. <ef:agent id="a" authority="b"> gives "ef:agentidaauthorityb".
         */
        private StringBuilder builder = new StringBuilder();

        /**
         * indicates whether the text of the current element should be written
         * or not
         * 
         */

        private boolean writeText;

        /**
         * Implement DocumentHandler
         * 
         */

        @Override
        public void startDocument() throws SAXException {
            // By default, nothing is done
        }

        @Override
        public void endDocument() throws SAXException {
            // By default, nothing is done
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {

            // Unselected tags write nothing, but their children are still visited and may be
            // written.
            if (isHandled(qName)) {
                builder.append(qName);
                for (int i = 0; i < attributes.getLength(); i++) {

                    final String attrName = attributes.getLocalName(i);
                    if (isHandled(qName, attrName)) {
                        builder.append(attrName + attributes.getValue(i));
                    }
                }
            }

            // Set for every element, handled or not, so a nested child turns text capture off for
            // the parent.
            writeText = isTextChildHandled(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Text of a parent that follows a nested child's end tag is therefore never written.
            writeText = false;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (writeText) {
                // One text node may arrive in several calls; the pieces are appended in order.
                builder.append(new String(ch, start, length));
            }
        }

        /**
         * Appends the specified pair attribute=value to the internal data
         * structure
         */

        protected void append(String attribute, String value) {
            builder.append(attribute + value);
        }

        protected byte[] toByteArray() {
            try {
                // UTF-8 keeps the bytes the same on every platform, whatever its default charset.
                return builder.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException uee) {
                itsLog.warn("UTF-8 encoding doesn't exist?!", uee);
                // Ultimate fallback: default encoding
                return builder.toString().getBytes();
            }
        }
    }

}
