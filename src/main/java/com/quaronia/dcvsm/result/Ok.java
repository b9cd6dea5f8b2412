/*
 * The success half of OperationResult: isSuccess is always true and getError is always empty.
 */
package com.quaronia.dcvsm.result;

import java.util.Optional;

/**
 * A successful operation result carrying its value.
 */
public class Ok<V, E> implements OperationResult<V, E> {

    private final V value;

    public Ok(final V value) {
        this.value = value;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public Optional<V> getValue() {
        // A null value yields an empty Optional even though isSuccess stays true.
        return Optional.ofNullable(value);
    }

    @Override
    public Optional<E> getError() {
        return Optional.empty();
    }
}
