/*
 * Computes the SHA-1 digest of the given string and returns it as lowercase hexadecimal for the
 * base class to store, after checking that the string is not empty.
 */
package com.raldanor.ant;

import com.raldanor.install.utils.InstallUtils;

import java.security.MessageDigest;

import org.apache.tools.ant.BuildException;

/**
 * A task to calculate the hash of a given password.
 */
public class DigesterHash extends PropertySetterTask {
    
    private String hash;
    
    /**
     * Sets the value to hash.
     * @param hash the value to hash
     */
    public void setHash(final String hash) {
        this.hash = hash;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void validateAttributes() throws BuildException {
        super.validateAttributes();
        if (InstallUtils.isVoid(hash)) {
            throw new BuildException(translate("digester-hash.null.hash"));
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected String calculateValue() throws BuildException {
        try {
            return digest(hash);
        } catch (Exception exc) {
            // Any failure, such as the algorithm being unavailable, becomes a BuildException
            // carrying the cause.
            throw new BuildException("Unable to calculate the hash value: " + exc, exc);
        }
    }
    
    private static String digest(final String password) throws Exception {
        // "SHA" is the standard name for SHA-1, so the result is 20 bytes, or 40 hex characters.
        final MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(password.getBytes());
        final byte[] digest = md.digest();
        return convert(digest);
    }
    
    private static String convert(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // High nibble then low nibble: for byte 0xAB (-85) the shift gives -6, which
            // convertDigit masks to 10, giving 'a'; the low nibble 11 gives 'b'.
            sb.append(convertDigit(bytes[i]>>4)).append(convertDigit(bytes[i]&0xf));
        }
        return sb.toString();
    }
    
    private static char convertDigit(final int value) {
        // The mask drops the sign-extension bits left by the shift, keeping 0 to 15.
        final int digit = value & 0xf;
        if (digit >= 10) {
            return (char) (digit - 10 + 'a');
        }
        return (char) (digit + '0');
    }
    
}
