/*
 * Stand-in for the spooler query matcher of the outside query-matcher library
 * (com.quaronia.neutro), which no registry serves. Written from the calls of
 * com.raldanor.common.service.SpoolerMatcher and DefaultSpoolerRepository.
 */
package com.quaronia.neutro.master.requirements;

/**
 * Tells whether an object meets a query.
 */
public interface Matcher<T> {

    boolean matches(T object);
}
