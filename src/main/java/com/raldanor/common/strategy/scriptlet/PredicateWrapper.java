/*
 * Adapts a predicate on SpoolerDetails into one on Spooler: each test builds details for the
 * spooler through SpoolerDetailsFactory and returns the wrapped predicate's answer.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.service.Spooler;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.repository.SpoolerDetailsFactory;

import java.util.function.Predicate;

/**
 * Applies a scriptlet's filter on spooler details to the spoolers of the repository.
 */
class PredicateWrapper implements Predicate<Spooler> {

    /**
     * The scriptlet's filter, applied unchanged to each converted spooler.
     */
    private final Predicate<SpoolerDetails> predicate;

    PredicateWrapper(final Predicate<SpoolerDetails> predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(final Spooler spooler) {
        return predicate.test(SpoolerDetailsFactory.newSpoolerDetails(spooler));
    }
}
