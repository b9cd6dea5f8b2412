/*
 * Signals that an option in a service description has an invalid name, naming both the option and
 * its service in the message.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.OptionInfo;

class InvalidOptionNameException extends IllegalArgumentException {

    InvalidOptionNameException(String serviceId, OptionInfo option) {
        super(new StringBuilder().append("Option [id: ").append(option.name()).append("] inside service [id: ").append(serviceId).append("] has an invalid name").toString());
    }
}
