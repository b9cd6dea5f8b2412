/*
 * IOException subtype named in part parsing and writing signatures; its package-private
 * constructors limit creation to this package.
 */
package com.raldanor.server.services.multipart;

import java.io.IOException;

public class TruncatedPartException extends IOException {

    private static final long serialVersionUID = -967933447633870431L;

    TruncatedPartException() {
        super();
    }

    TruncatedPartException(final String message) {
        super(message);
    }

}
