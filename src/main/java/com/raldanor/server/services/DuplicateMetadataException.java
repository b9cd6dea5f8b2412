package com.raldanor.server.services;

import com.raldanor.common.service.MetadataInfo;

/*
 * DuplicateMetadataException is thrown if one or more Metadata ids inside a Service description are not unique.
 */
class DuplicateMetadataException extends IllegalArgumentException {
    /**
     * Identifies the metadata by its attribute, e.g. "Duplicate metadata [id: owner] inside
     * service [id: svc]".
     */
    DuplicateMetadataException(String serviceName, MetadataInfo metadata) {
        super(new StringBuilder().append("Duplicate metadata [id: ").append(metadata.attribute()).append("]").append(" inside service [id: ").append(serviceName).append("]").toString());
    }
}
