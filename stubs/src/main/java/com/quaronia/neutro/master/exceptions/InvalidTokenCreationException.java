/*
 * Stand-in for the spooler query matcher of the outside query-matcher library
 * (com.quaronia.neutro), which no registry serves. Written from the calls of
 * com.raldanor.common.service.SpoolerMatcher and DefaultSpoolerRepository.
 */
package com.quaronia.neutro.master.exceptions;

/**
 * A query holds text that makes no token (an unknown character, an unterminated quote).
 */
public class InvalidTokenCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenCreationException(String message) {
        super(message);
    }
}
