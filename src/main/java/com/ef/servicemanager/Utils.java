package com.ef.servicemanager;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Helpers of the service manager scriptlets.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @param commaSeparatedValues values separated by commas, e.g. "dcv2, dcv2sm"
     * @return the trimmed, non-empty values in their given order, each once
     */
    public static Set<String> getOrderedSet(final String commaSeparatedValues) {
        return Sets.newLinkedHashSet(Splitter.on(',').trimResults().omitEmptyStrings().split(commaSeparatedValues));
    }
}
