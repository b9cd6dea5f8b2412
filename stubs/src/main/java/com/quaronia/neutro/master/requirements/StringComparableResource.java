/*
 * Stand-in for the spooler query matcher of the outside query-matcher library
 * (com.quaronia.neutro), which no registry serves. Written from the calls of
 * com.raldanor.common.service.SpoolerMatcher and DefaultSpoolerRepository.
 */
package com.quaronia.neutro.master.requirements;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A resource with one or more string values.
 */
public class StringComparableResource implements ComparableResource {

    private final String name;

    private final List<String> values;

    public StringComparableResource(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    @Override
    public boolean hasValue(String value) {
        return values.contains(value);
    }

    @Override
    public boolean hasValueMatching(Pattern pattern) {
        return values.stream().anyMatch(value -> pattern.matcher(value).find());
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
