package com.raldanor.server.services.multipart;

import java.io.IOException;

/**
 * Implementations hand out parts in stream order and return null once the input is exhausted. The
 * constants are lowercase prefixes, matched against lowercased content types.
 */
public interface PartParser {

    static final String MULTIPART_FORM_DATA = "multipart/form-data";
    static final String MULTIPART_RELATED   = "multipart/related";
    static final String APPLICATION_DIME    = "application/dime";

    /**
     * Generates new <code>Part</code>s to be read.
     *
     * @return the next part in the <code>ServletInputStream</code>, or <code>null</code> if none.
     *
     * @exception java.io.IOException if an input or output exception has occurred.
     */
    Part readNextPart() throws TruncatedPartException, IOException;

}
