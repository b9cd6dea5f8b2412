package com.raldanor.server.services;

/**
 * An IllegalArgument exception thrown when a service id is duplicated
 */
class DuplicateServiceException extends IllegalArgumentException {

    /**
     * Only the URI is reported, e.g. "Duplicate service [id: /svc]".
     */
    DuplicateServiceException(String serviceURI) {
        super(new StringBuilder().append("Duplicate service [id: ").append(serviceURI).append("]").toString());
    }
}
