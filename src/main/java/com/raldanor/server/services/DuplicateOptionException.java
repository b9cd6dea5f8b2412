package com.raldanor.server.services;

import com.raldanor.common.service.OptionInfo;

/**
 * DuplicateOptionException is thrown if one or more Option ids inside a Service description are not unique.
 */
class DuplicateOptionException extends IllegalArgumentException {
    /**
     * Unchecked. The message reads e.g. "Duplicate option [id: input] inside service [id: svc]".
     */
    DuplicateOptionException(String serviceName, OptionInfo optionInfo) {
        super(new StringBuilder().append("Duplicate option [id: ").append(optionInfo.name()).append("]").append(" inside service [id: ").append(serviceName).append("]").toString());
    }
}
