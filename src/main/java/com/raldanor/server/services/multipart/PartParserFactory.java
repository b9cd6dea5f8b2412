/*
 * Contract for building a PartParser for a request under a byte size limit.
 */
package com.raldanor.server.services.multipart;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public interface PartParserFactory {

    PartParser createParser(HttpServletRequest request, long maxSize) throws IOException;

}
