/*
 * Resolves ${name} references each time a value is read through getProperty, and hands the
 * substitution itself to an Expander.
 */
package com.raldanor.server.utils;

import java.util.Properties;

/**
 * Properties whose values may refer to other properties of the same set as ${name}; the references
 * are expanded when a value is read. A reference to an unknown property expands to an empty
 * string.
 */
public class ExpandingProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private final Expander expander = new Expander();

    @Override
    public String getProperty(final String key) {
        // Referenced names are looked up through this same getProperty, so references inside
        // referenced values are expanded as well.
        return expander.expand(super.getProperty(key), this::getProperty);
    }
}
