/*
 * Stand-in for the spooler query matcher of the outside query-matcher library
 * (com.quaronia.neutro), which no registry serves. Written from the calls of
 * com.raldanor.common.service.SpoolerMatcher and DefaultSpoolerRepository.
 */
package com.quaronia.neutro.master.requirements;

import java.util.regex.Pattern;

/**
 * A resource of an entity, compared with the values of a query.
 */
public interface ComparableResource {

    /**
     * Whether the given value is one of the values of the resource.
     */
    boolean hasValue(String value);

    /**
     * Whether the given regular expression is found in one of the values of the resource.
     */
    boolean hasValueMatching(Pattern pattern);
}
