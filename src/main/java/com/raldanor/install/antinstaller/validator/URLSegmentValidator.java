/*
 * Checks that a string is a non-blank URL path segment made only of unreserved characters, percent
 * escapes or the listed sub-delimiters, with no surrounding whitespace. Failures raise a
 * ValidationException whose message key tells which rule failed.
 */
package com.raldanor.install.antinstaller.validator;

import com.raldanor.install.utils.InstallUtils;

import java.util.regex.Pattern;

import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ValidationException;

/**
 * A validator for a valid URL segment
 */
public class URLSegmentValidator extends AbstractValidator {

    private static final String URL_SEGMENT_NULL = "urlsegment.null";

    private static final String URL_SEGMENT_IS_NOT_VALID = "urlsegment.isnot.valid";

    private static final String URL_SEGMENT_CONTAINS_WHITESPACES = "urlsegment.contains.whitespaces";

    private static final String UNRESERVED = "[0-9a-zA-Z-_.!~*'()]";

    private static final String ESCAPED = "%[0-9a-fA-F]{2}";

    /**
     * Zero or more of the allowed units, so the empty string would match; the isVoid check below
     * is what rejects empty input.
     */
    private static final String SEGMENT = "(" + UNRESERVED + "|" + ESCAPED + "|" + "[:@&=+$,;])*";

    @Override
    public void validate(final String segmentString, final InstallerContext context) throws Exception {
        if (InstallUtils.isVoid(segmentString)) {
            throw new ValidationException(URL_SEGMENT_NULL);
        }
        final String s = segmentString.trim();

        // Runs before the whitespace comparison, so " a" fails only as whitespace but "a b" fails
        // as not valid.
        if (!Pattern.matches(SEGMENT, s)) {
            throw new ValidationException(URL_SEGMENT_IS_NOT_VALID, new IllegalArgumentException(segmentString));
        }

        if (!s.equals(segmentString)) {
            throw new ValidationException(URL_SEGMENT_CONTAINS_WHITESPACES, new IllegalArgumentException(segmentString));
        }
    }
}
