/*
 * The failure half of OperationResult: isSuccess is always false and getValue is always empty.
 */
package com.quaronia.dcvsm.result;

import java.util.Optional;

/**
 * A failed operation result carrying its error.
 */
public class Error<V, E> implements OperationResult<V, E> {

    private final E error;

    public Error(final E error) {
        this.error = error;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public Optional<V> getValue() {
        return Optional.empty();
    }

    @Override
    public Optional<E> getError() {
        // Uses ofNullable, so an Error built with null also reports an empty error.
        return Optional.ofNullable(error);
    }
}
