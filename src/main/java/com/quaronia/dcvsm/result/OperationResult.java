/*
 * Implementations only fix isSuccess; isFailure is derived as its negation, so the two never
 * disagree.
 */
package com.quaronia.dcvsm.result;

import java.util.Optional;

/**
 * The outcome of a broker operation: either a value ({@link Ok}) or an error ({@link Error}).
 *
 * @param <V> the type of the value
 * @param <E> the type of the error
 */
public interface OperationResult<V, E> {

    boolean isSuccess();

    default boolean isFailure() {
        return !isSuccess();
    }

    Optional<V> getValue();

    Optional<E> getError();
}
