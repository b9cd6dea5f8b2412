/*
 * Only static predicate factories; the private constructor prevents instances.
 */
package com.raldanor.server.spoolers;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;

import java.util.function.Predicate;

/**
 * Predicates over spoolers, for SpoolerRepository queries.
 */
public final class SpoolerPredicates {

    private SpoolerPredicates() {
    }

    /**
     * @param user the user
     * @return a predicate true for the spoolers the user may read: the own ones, those shared
     *         with the user and, for users allowed to read all spoolers, every one
     */
    public static Predicate<Spooler> isAccessibleBy(final User user) {
        // Runs the same authorization check as direct access and turns a refusal into false, so a
        // filtered query and a direct check agree. Other exceptions are not caught here.
        return spooler -> {
            try {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(user, spooler);
                return true;
            } catch (final UnauthorizedOperationException e) {
                return false;
            }
        };
    }
}
