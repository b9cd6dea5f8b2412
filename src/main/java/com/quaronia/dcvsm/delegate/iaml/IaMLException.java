/*
 * A checked exception that holds only a message; ListDelegateSessions rethrows that message as an
 * EFErrorException.
 */
package com.quaronia.dcvsm.delegate.iaml;

/**
 * A delegate session that cannot be told as IaML.
 */
public class IaMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public IaMLException(final String message) {
        super(message);
    }
}
