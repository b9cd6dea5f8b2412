/*
 * Stand-in for the spooler query matcher of the outside query-matcher library
 * (com.quaronia.neutro), which no registry serves. Written from the calls of
 * com.raldanor.common.service.SpoolerMatcher and DefaultSpoolerRepository.
 */
package com.quaronia.neutro.master.exceptions;

/**
 * An operator of a query lacks one of its operands.
 */
public class InvalidTokenOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenOperationException(String message) {
        super(message);
    }
}
