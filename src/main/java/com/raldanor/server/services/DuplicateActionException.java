package com.raldanor.server.services;

import com.raldanor.common.service.ActionInfo;

/*
 * DuplicateActionException is thrown if one or more Action ids inside a Service description are not unique.
 */
class DuplicateActionException extends IllegalArgumentException {
    /**
     * Unchecked. The message reads e.g. "Duplicate action [id: run] inside service [id: svc]".
     */
    DuplicateActionException(String serviceName, ActionInfo actionInfo) {
        super(new StringBuilder().append("Duplicate action [id: ").append(actionInfo.name()).append("]").append(" inside service [id: ").append(serviceName).append("]").toString());
    }
}
