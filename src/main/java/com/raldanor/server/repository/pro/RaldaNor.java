/*
 * Base edition class whose getVersion always reports the fixed string "pro".
 */
package com.raldanor.server.repository.pro;

import com.raldanor.server.repository.AbstractRaldaNor;

public final class RaldaNor extends AbstractRaldaNor {

    public RaldaNor() {
        super();
    }

    // ////////
    // ///// public methods
    // ////////

    public String getVersion() {
        return "pro";
    }

}
