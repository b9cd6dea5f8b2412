/*
 * Holds the URL returned for a browser connection; the chained setter returns this, so one
 * expression can build and fill it.
 */
package com.raldanor.rest.vdi;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The answer to a browser connection: the URL that opens the session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConnectionData {

    private String connection;
}
