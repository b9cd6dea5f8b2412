/*
 * Serves localized strings from a "<package>.messages" bundle and fills their placeholders with
 * MessageFormat. Instances are cached per package and locale, so each combination loads its bundle
 * once and all callers share it.
 */
package com.raldanor.install.utils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class that retrieves strings from a resource bundle and returns it, formatting it with
 * the values provided for the format placeholders. See
 * {@link java.text.MessageFormat#format(String,Object[])}
 * 
 * 
 */
public class I18nHelper {

    /**
     * Guarded by synchronizing on itself in getHelper.
     */
    private static final Map<String, I18nHelper> HELPER_INSTANCES = new HashMap<String, I18nHelper>();

    private ResourceBundle resourceBundle;

    /**
     * Tries the default lookup first, then the context class loader. If both fail, resourceBundle
     * stays null and getString returns keys unchanged.
     */
    private I18nHelper(final String packageName, final Locale locale) {
        String bundleName = (packageName + ".messages");
        try {
            resourceBundle = ResourceBundle.getBundle(bundleName, locale);
        } catch (final MissingResourceException mre) {
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    resourceBundle = ResourceBundle.getBundle(bundleName, locale, loader);
                } catch (final MissingResourceException mre2) {
                    // Unable to find resource bundle...
                }
            }
        }
    }

    /**
     * Uses English, not the platform default, when no locale is given.
     */
    public static I18nHelper getHelper(final String packageName) {
        return getHelper(packageName, Locale.ENGLISH);
    }

    public static I18nHelper getHelper(final String packageName, Locale locale) {
        if (InstallUtils.isVoid(packageName)) {
            throw new IllegalArgumentException("Null package name");
        }
        // Only an explicit null falls back to the JVM default locale.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        I18nHelper helper = null;
        synchronized (HELPER_INSTANCES) {
            // getDisplayName is rendered in the default locale, so the key depends on both the
            // package and that rendering.
            final String key = packageName + locale.getDisplayName();
            helper = HELPER_INSTANCES.get(key);
            if (helper == null) {
                helper = new I18nHelper(packageName, locale);
                HELPER_INSTANCES.put(key, helper);
            }
        }
        return helper;
    }

    public String getString(final String key) {
        // Passes an array holding one null, so a "{0}" in the text prints as "null".
        return getString(key, (Object) null);
    }

    public String getString(final String key, final Object... formatArguments) {
        if (InstallUtils.isVoid(key)) {
            throw new IllegalArgumentException("Null key");
        }
        // MessageFormat treats single quotes as escapes, so bundle texts must double them to show
        // one.
        return MessageFormat.format(getStringFromBundle(key), formatArguments);
    }

    private String getStringFromBundle(final String key) {
        String string = key;
        // With no bundle the bare key is returned; with a bundle but no entry, e.g. "port.null",
        // it becomes "!port.null!".
        if (resourceBundle != null) {
            try {
                string = resourceBundle.getString(key);
            } catch (final MissingResourceException mre) {
                // '!' is added to show that the resource itself is missing from the
                // bundle.
                string = "!" + key + "!";
            }
        }
        return string;
    }

}
