/*
 * Reports an option whose validation regex failed to compile, keeping that failure as the cause
 * and quoting its message.
 */
package com.raldanor.server.services;

@SuppressWarnings("serial")
public class InvalidOptionPatternException extends IllegalArgumentException {

    /**
     * cause must not be null, because its message is read to build this exception's text.
     */
    InvalidOptionPatternException(final String option, final String pattern, final Exception cause) {
        super(String.format("Option [id: %s] has an invalid regex for the validation pattern [%s]: %s", option, pattern, cause.getMessage()), cause);
    }

}
