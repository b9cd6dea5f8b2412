package com.raldanor.common.utils;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;

/**
 * A singleton who represents the validation-patterns.conf file support.
 * <p/>
 * The validation-patterns.conf is an optional configuration.
 */
public class ValidationPatternsConf {

    private static final String VALIDATION_PATTERNS_FILE = "validation-patterns.conf";

    final RaldanorProperties validationPatterns = new RaldanorProperties(false);

    /**
     * Load failures, including Errors, are only logged. The instance then holds no patterns, and
     * getPattern returns every name unchanged.
     */
    private ValidationPatternsConf() {
        try {
            validationPatterns.setSource(Utils.loadOptionalConfSources(VALIDATION_PATTERNS_FILE));
        } catch (IOException | Error e) {
            getLog().error("Error loading " + VALIDATION_PATTERNS_FILE, e);
        }
    }

    /** Use this static class to get a thread safe singleton instance */
    private static class SingletonHelper {
        /**
         * Built on first access to this holder; JVM class initialisation ensures a single
         * instance.
         */
        private static final ValidationPatternsConf INSTANCE = new ValidationPatternsConf();
    }

    public static ValidationPatternsConf getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Returns the pattern or the {@code pattern} param if is not found on validation-patterns.conf file
     *
     * @param pattern pattern name
     * @return the input validator
     */
    public final String getPattern(String pattern) {
        String valPattern = validationPatterns.getProperty(pattern);
        return valPattern != null ? valPattern : pattern;
    }

    private static Log getLog() {
        return LogFactory.getLog(ValidationPatternsConf.class);
    }
}
