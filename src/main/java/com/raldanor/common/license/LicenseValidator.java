/*
 * Checks digital signatures on licence data against the public key held by LicenseValidationBase.
 * Properties are packed into bytes by LicenseUtil.pack. Signed XML documents are reduced by
 * toByteArray to a canonical string of selected tags, attributes and text, with the component and
 * vendor appended. Either byte form goes through doValidate, which verifies it with the object
 * built by createSignature. Failures surface as SignatureValidationException, rewrapped as
 * LicenseValidationException for licences and DocumentValidationException for documents.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Implementation of the License Validator.
 * 
 */

public class LicenseValidator extends LicenseValidationBase {

    /**
     * Validates the properties using the digital signature they contain.
     * 
     * @throw SignatureValidationException Thrown if the digital signature is
     *        not valid.
     * 
     */

    public void validate(Properties properties) throws SignatureValidationException {

        if (properties == null) {
            throw new IllegalArgumentException("Null properties");
        }

        final String signature = properties.getProperty("signature");
        if (Utils.isVoid(signature)) {
            throw new IllegalArgumentException("Null signature");
        }

        // remove the signature!
        properties.remove("signature");
        // By this point the signature entry has been removed from the caller's Properties, so the
        // packed bytes exclude the signature itself; the caller's object stays without it
        // afterwards.
        validate(properties, signature);
    }

    public void validate(Properties properties, String signature)
            throws SignatureValidationException {

        if (properties == null) {
            throw new IllegalArgumentException("Null properties");
        }

        if (Utils.isVoid(signature)) {
            throw new IllegalArgumentException("Null signature");
        }

        doValidate(LicenseUtil.pack(properties), signature);
    }

    public void validate(License license) throws LicenseValidationException {

        if (license == null) {
            throw new IllegalArgumentException("Null license");
        }

        // Product and release from the licence group are written into the licence's properties so
        // they become part of the signed data; validate(Properties) then also strips the signature
        // from that same object.
        final Properties props = license.getProperties();
        // setting product and release for OEM signature validation
        props.setProperty("product", license.getLicenseGroup().getProduct());
        props.setProperty("release", license.getLicenseGroup().getRelease());

        try {
            validate(props);
        } catch (SignatureValidationException sve) {
            // The signature failure's message is kept but its cause is dropped; the licence is
            // attached instead.
            throw new LicenseValidationException(sve.getMessage(), license);
        }
    }

    public void validate(Document document) throws DocumentValidationException {

        if (document == null) {
            throw new IllegalArgumentException("Null document");
        }

        // Documents that LicenseUtil.isSigned does not report as signed are accepted without any
        // check.
        if (LicenseUtil.isSigned(document)) {
            final OEMSignature oemSignature = LicenseUtil.getOEMSignature(document);
            final String signature = oemSignature.signature();
            if (Utils.isVoid(signature)) {
                throw new IllegalArgumentException("Null signature");
            }

            getLog()
            .debug("Document Signature Object (" + oemSignature + ")");
            try {
                // The verified bytes are the handler's canonical text followed by "component" +
                // component and "vendor" + vendor, so altering either OEM attribute invalidates
                // the signature.
                doValidate(toByteArray(document, oemSignature.component(), oemSignature.vendor()),
                           signature);
            } catch (SignatureValidationException sve) {
                throw new DocumentValidationException(sve.getMessage());
            }
        }
    }

    //////////////////////////////////////////////////
    // Private Helper Methods
    //////////////////////////////////////////////////

    private void doValidate(byte[] packedObject, String signature)
            throws SignatureValidationException {
        try {
            Signature itsSignature = createSignature(packedObject);
            // The stored signature is Base64 text and is decoded to raw bytes before verification.
            final boolean isVerified = itsSignature.verify(LicenseUtil.base64ToBytes(signature));
            // Reset the signature object and make it eligible to GC
            itsSignature.initVerify(getPublicKey());
            itsSignature = null;

            if (!isVerified) {
                throw new SignatureValidationException("Signature is not valid!");
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new SignatureValidationException("Signature validation error: bad algorithm", nsae);
        } catch (InvalidKeyException ike) {
            throw new SignatureValidationException("Signature validation error: bad key", ike);
        } catch (SignatureException se) {
            throw new SignatureValidationException("Signature validation error: corrupt signature", se);
        }
    }

    private Signature createSignature(byte[] packedObject) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {

        // The algorithm name comes from LicenseUtil.getSigningAlgorithm; the object is initialised
        // with the shared public key and fed the whole packed input, so the caller only has to
        // call verify.
        final Signature signature = Signature.getInstance(LicenseUtil.getSigningAlgorithm("A"));
        signature.initVerify(getPublicKey());
        signature.update(packedObject);

        return signature;
    }

}
