/*
 * Picks and builds the parser for an upload from its content type. createParser settles on one
 * type string from the Content-Type header and the servlet's content type. checkType rejects
 * anything but DIME, multipart/related or multipart/form-data, and makeParser builds the matching
 * parser with the request and size limit.
 */
package com.raldanor.server.services.multipart;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.servlet.http.HttpServletRequest;

public class DefaultPartParserFactory implements PartParserFactory {

    @Override
    public PartParser createParser(final HttpServletRequest request, final long maxSize) throws IOException {
        String type = null;
        final String headerType = request.getHeader("Content-Type");
        final String requestType = request.getContentType();

        if (headerType == null && requestType != null) {
            type = requestType;
        } else if (requestType == null && headerType != null) {
            type = headerType;
        } else if (headerType != null && requestType != null) {
            // When both exist the longer one wins, so parameters survive: header
            // "multipart/related; boundary=x" beats a bare "multipart/related". On equal length
            // the request's value is used.
            type = headerType.length() > requestType.length() ? headerType : requestType;
        }

        checkType(type);

        return makeParser(type, request, maxSize);
    }

    private void checkType(final String type) throws IOException {
        if (type == null) {
            throw new IOException("Posted content type is NULL!");
        }
        // Matching is by lowercased prefix, so "Multipart/Form-Data; boundary=abc" passes.
        if (!type.toLowerCase().startsWith(PartParser.APPLICATION_DIME) && !type.toLowerCase().startsWith(PartParser.MULTIPART_FORM_DATA) && !type.toLowerCase().startsWith(PartParser.MULTIPART_RELATED)) {
            throw new IOException("Posted content type (" + type + ") isn't handled");
        }
    }

    private PartParser makeParser(final String type, final HttpServletRequest request, final long maxSize) throws IOException {
        // The lowercased copy is used only for matching; the related and form-data parsers get
        // type as received, so its parameters keep their case.
        final String tempType = type.toLowerCase();

        if (tempType.startsWith(PartParser.APPLICATION_DIME)) { // DimeParser
            try {
                // The class is loaded by name and its constructor found with
                // getDeclaredConstructor, which also returns the package-private constructor.
                final Class<PartParser> clazz = (Class<PartParser>) Class.forName("com.raldanor.server.services.multipart.DimePartParser");
                final Constructor<PartParser> constructor = clazz.getDeclaredConstructor(HttpServletRequest.class, long.class);
                return constructor.newInstance(request, maxSize);
            } catch (final Exception exception) {
                // Any failure, including an exception thrown inside the constructor, is logged and
                // rethrown as an IOException carrying only its message.
                getLog().fatalError("creating Dime Parser", exception);
                throw new IOException("Unable to create DimeParser, reason\n" + exception.getMessage());
            }

        } else if (tempType.startsWith(PartParser.MULTIPART_RELATED)) {

            try {
                final Class<PartParser> clazz = (Class<PartParser>) Class.forName("com.raldanor.server.services.multipart.MultipartRelatedParser");
                final Constructor<PartParser> constructor = clazz.getDeclaredConstructor(HttpServletRequest.class, long.class, String.class);
                return constructor.newInstance(request, maxSize, type);
            } catch (final Exception exception) {
                getLog().fatalError("creating Multipart Related Parser", exception);
                throw new IOException("Unable to create MultipartRelatedParser, reason\n" + exception.getMessage());
            }

        } else { // MultipartParser

            // Reached only for multipart/form-data, since checkType has excluded every other type.
            return new MultipartParser(request, maxSize, type);

        }

    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
