/*
 * Signals that a metadata entry in a service description has an invalid name, quoting the metadata
 * attribute and the service id in its message.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.MetadataInfo;

class InvalidMetadataNameException extends IllegalArgumentException {

  InvalidMetadataNameException(String serviceId, MetadataInfo metadata) {
    super(new StringBuilder().append("Metadata [id: ").append(metadata.attribute()).append("] inside service [id: ").append(serviceId).append("] has an invalid name").toString());
  }
}
