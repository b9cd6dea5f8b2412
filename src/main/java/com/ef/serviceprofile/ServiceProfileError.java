/*
 * Fixes the title of every service profile error to the same text, so callers supply only the
 * message.
 */
package com.ef.serviceprofile;

import com.ef.EFError;

/**
 * An error of the service profile scriptlets.
 */
public class ServiceProfileError extends EFError {

    public ServiceProfileError(final String message) {
        super("Service Profile Error", message);
    }
}
