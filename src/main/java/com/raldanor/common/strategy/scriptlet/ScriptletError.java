/*
 * Unchecked Error carrying a message and an optional cause; the one-argument constructor passes
 * null as the cause.
 */
package com.raldanor.common.strategy.scriptlet;

final class ScriptletError
        extends Error {

    ScriptletError(final String message,
                   final Throwable cause) {
        super(message, cause);
    }

    ScriptletError(final String message) {
        this(message, null);
    }

}
