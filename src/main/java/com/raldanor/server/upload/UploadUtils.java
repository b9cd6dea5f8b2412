/*
 * Static helpers for the upload servlets. They derive the caching mode from the cache directory
 * setting, build mfu-namespaced XML error and result documents, write status, content type and
 * body to a servlet response, and check that an uploaded filename stays inside a directory. Error
 * titles and messages are XML-escaped with the OWASP encoder, while result content is inserted as
 * given and must already be valid XML.
 */
package com.raldanor.server.upload;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

final class UploadUtils {

    static final String MFU_NS = "http://www.raldanor.com/2010/MFU";
    static final String RESULT_TAG = "mfu:result";
    private static final String ERROR_XML = 
            "<mfu:error xmlns:mfu='%s'><mfu:title>%s</mfu:title><mfu:message>%s</mfu:message></mfu:error>";
    private static final String RESULT_XML = 
            "<mfu:result xmlns:mfu='%s'>%s</mfu:result>";

    private UploadUtils() {}

    static String getCacheDirectory() {
        // The property value is passed through Utils.expand; a void result turns caching off.
        return Utils.expand(Utils.getProperty("mfu.cache.directory"));
    }

    static boolean isCaching() {
        return !Utils.isVoid(getCacheDirectory());
    }

    static UploadSessionParams.Caching getCachingIndex() {
        // A non-void cache directory selects hash, otherwise none.
        return isCaching() ? UploadSessionParams.Caching.hash : UploadSessionParams.Caching.none;
    }

    static String createError(String title, String message) {
        // Escaping keeps message text from breaking the element, so "a<b" becomes "a&lt;b".
        return String.format(ERROR_XML, MFU_NS, Encode.forXmlContent(title), 
                Encode.forXmlContent(message));
    }

    static String createResult(String xmlContent) {
        // Not escaped: the caller must pass a well-formed XML fragment.
        return String.format(RESULT_XML, MFU_NS, xmlContent);
    }

    static void writeResponse(final HttpServletResponse resp, final int statusCode, final String message)
            throws IOException {
        final String contentType = Utils.isVoid(message) ? "text/plain" : "text/xml";
        writeResponse(resp, statusCode, contentType, message);
    }

    static void writeResponse(final HttpServletResponse resp, final int statusCode) 
            throws IOException {
        // The message is non-null, so println still writes a line separator as the body.
        writeResponse(resp, statusCode, "");
    }

    static void writeResponse(HttpServletResponse resp, int statusCode, String contentType, String message) 
            throws IOException {
        resp.setStatus(statusCode);
        resp.setContentType(contentType);
        // A null message sets only the status and content type, with no body.
        if (message != null) {
            PrintWriter writer = resp.getWriter();
            writer.println(message);
            writer.flush();
        }
    }

    static void writeAccessDenied(final HttpServletResponse resp) throws IOException {
        writeResponse(resp, 403, createError("Access Denied", "You do not own storage area"));
    }

    /**
     * Checks that the specified {@code subpath} does not climb out of {@code directory}
     * @param directory the base directory
     * @param subpath the path relative to {@code directory}
     * @return true if {@code subpath} is relative and resolves to a path inside {@code directory}
     */
    static boolean isValidSubpath(final File directory, final String subpath) {
        // Empty and absolute paths are rejected before the file system is consulted.
        if (subpath.isEmpty() || new File(subpath).isAbsolute()) {
            return false;
        }
        try {
            String base = directory.getCanonicalPath();
            // The trailing separator stops a sibling with a shared prefix from passing: base
            // "/data/sp" becomes "/data/sp/", so "/data/sp2/x" fails; "." resolves to the base
            // itself and also fails.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonicalization resolves ".." and symbolic links, so "a/../../etc" under "/data/sp"
            // becomes "/data/etc" and is rejected.
            final String target = new File(directory, subpath).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException exc) {
            // Any failure to resolve the paths counts as invalid.
            return false;
        }
    }
}
