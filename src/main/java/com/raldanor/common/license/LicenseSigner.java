package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Sign properties and SDF documents.
 */
public final class LicenseSigner extends LicenseValidationBase {

    /**
     * Create a new instance.
     */
    public LicenseSigner() {
        super();
    }

    /**
     * Sign the document.
     * 
     * @param privateKeyPath
     *            The key path used to sign the document.
     * 
     * @param document
     *            The document to sign, an SDF document without SIGNATURE
     *            feature.
     * 
     * @param component
     *            The component name.
     * 
     * @param vendor
     *            The vendor name.
     * 
     * @return The signature, Base64 encoded.
     */
    public String sign(final String privateKeyPath, final Document document,
            final String component, final String vendor) {

        // All arguments are checked outside the try block, so bad input fails with
        // IllegalArgumentException instead of the wrapped RuntimeException below.
        if (Utils.isVoid(privateKeyPath)) {
            throw new IllegalArgumentException("Null private key path");
        }

        if (document == null) {
            throw new IllegalArgumentException("Null document");
        }

        if (Utils.isVoid(component)) {
            throw new IllegalArgumentException("Null component");
        }

        if (Utils.isVoid(vendor)) {
            throw new IllegalArgumentException("Null vendor");
        }

        try {
            // The key is created from the path before getPrivateKey is read, so the signature uses
            // the key named by this call.
            createPrivateKey(privateKeyPath);
            return sign(getPrivateKey(), document, component, vendor);
        } catch (Throwable error) {
            getLog().fatalError("Unable to sign due to", error);
            throw new RuntimeException("Unable to sign: " + error.getMessage());
        }
    }

    /**
     * Sign the document.
     * 
     * @param privateKey
     *            The key object used to sign the document.
     * 
     * @param document
     *            The document to sign, an SDF document without SIGNATURE
     *            feature.
     * 
     * @param component
     *            The component name.
     * 
     * @param vendor
     *            The vendor name.
     * 
     * @return The signature, Base64 encoded.
     */
    private String sign(final PrivateKey privateKey, final Document document,
            final String component, final String vendor) {

        // The guard skips building the message string when debug logging is off.
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "signing document using component("
                            + component + ") and vendor(" + vendor + ")");
        }

        try {
            // The signed bytes come from the document together with component and vendor, so
            // verification must rebuild them with the same component and vendor.
            return doSign(privateKey, toByteArray(document, component, vendor));
        } catch (Throwable error) {
            getLog().fatalError("Unable to sign due to", error);
            throw new RuntimeException("Problem signing SDF: "
                    + error.getMessage());
        }
    }

    /**
     * 
     * @param privateKeyPath
     *            the path of the key used to sign the properties
     * @param properties
     *            the properties to sign
     * @return the signature
     */
    public String sign(final String privateKeyPath, final Properties properties) {

        if (Utils.isVoid(privateKeyPath)) {
            throw new IllegalArgumentException("Null private key path");
        }

        if (properties == null) {
            throw new IllegalArgumentException("Null properties");
        }

        try {
            createPrivateKey(privateKeyPath);
            return sign(getPrivateKey(), properties);
        } catch (Throwable error) {
            getLog().fatalError("Unable to sign due to", error);
            throw new RuntimeException("Unable to sign: " + error.getMessage());
        }
    }

    /**
     * 
     * @param privateKey
     *            the key object used to sign the properties
     * @param properties
     *            the properties to sign
     * @return the signature
     */
    private String sign(final PrivateKey privateKey,
            final Properties properties) {

        try {

            if (getLog().isDebugEnabled()) {
                getLog().debug("signing properties(" + properties + ")");
            }

            // The signature covers the packed byte form, not the Properties object, so a verifier
            // must pack the properties the same way.
            return doSign(privateKey, LicenseUtil.pack(properties));
        } catch (Throwable error) {
            getLog().fatalError("Unable to sign due to", error);
            throw new RuntimeException("Problem signing properties: "
                    + error.getMessage());
        }
    }

    /**
     * 
     * @param privateKey
     *            the private key used to sign the buffer
     * @param buffer
     *            the buffer
     * @return the signature of the buffer built using the specified key.
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not found
     * @throws InvalidKeyException
     *             if the specified key is invalid
     * @throws SignatureException
     *             in case of any problem while signing
     */
    private String doSign(final PrivateKey privateKey, final byte[] buffer)
            throws NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {

        final Signature dsa = getSignature(privateKey, buffer);
        // The raw signature bytes are returned as Base64 text.
        return LicenseUtil.bytesToBase64(dsa.sign());
    }

    /**
     * 
     * @param privateKey
     *            the private key used to sign the buffer
     * @param buffer
     *            the buffer
     * @return the signature object initialized with the specified key and
     *         updated with the buffer.
     * @throws NoSuchAlgorithmException
     *             if the algorithm is not found
     * @throws InvalidKeyException
     *             if the specified key is invalid
     * @throws SignatureException
     *             in case of any problem while signing
     */
    private Signature getSignature(final PrivateKey privateKey,
            final byte[] buffer) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {

        // Verification must use this same algorithm name. getInstance throws
        // NoSuchAlgorithmException when no installed provider offers it.
        final Signature dsa = Signature.getInstance("SHA1withDSA");

        // init signature
        dsa.initSign(privateKey);

        // add data
        dsa.update(buffer);

        // The object is returned already initialized and fed the buffer, so the caller only has to
        // call sign().
        return dsa;
    }
}
