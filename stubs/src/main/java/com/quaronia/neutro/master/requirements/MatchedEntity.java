/*
 * Stand-in for the spooler query matcher of the outside query-matcher library
 * (com.quaronia.neutro), which no registry serves. Written from the calls of
 * com.raldanor.common.service.SpoolerMatcher and DefaultSpoolerRepository.
 */
package com.quaronia.neutro.master.requirements;

/**
 * An object seen by a query as named resources.
 */
public interface MatchedEntity {

    String getId();

    ComparableResource buildResource(String resourceName);

    boolean hasResource(String resourceName);
}
