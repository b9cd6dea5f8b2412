package com.raldanor.common.context;

import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;

/**
 * Utility class which aids the management of the
 * {@link ExecutionContext}.
 *
 */
public final class ContextUtils {

    private ContextUtils() {
        // do not instantiate
    }

    /**
     * Each thread gets its own context, created on its first get(). On pooled threads the context
     * persists until clear() removes it.
     */
    private static ThreadLocal<ExecutionContext> contexts = new ThreadLocal<ExecutionContext>()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected ExecutionContext initialValue() {
            return new ExecutionContext();
        }
    };

    /**
     * Naive implementation of {@link ExecutionContext} which holds internal
     * state in a {@link ThreadLocal} variable. Once methods have retrieved the
     * {@link ExecutionContext}, the obtained object <b>should not be stored in
     * a field or local variable</b>.
     *
     * @return the {@link ExecutionContext} associated with this thread
     */
    public static ExecutionContext getContext() {
        return contexts.get();
    }

    /**
     * Clears the {@link ExecutionContext} associated with current thread,
     * removing the {@link ExecutionContext} from any thread local variables.
     */
    public static void clear() {
        // Emptying the map first also empties any instance a caller still holds. remove() then
        // makes the next getContext() build a fresh context with the scheduled flag false.
        ContextUtils.getContext().clear();
        ContextUtils.contexts.remove();
        clearSpoolerRepository();
    }

    static void clearSpoolerRepository() {
        // A null result or any other repository implementation fails the instanceof test and is
        // left untouched.
        final SpoolerRepository spoolerRepository = Utils.locate(SpoolerRepository.class);
        if (spoolerRepository instanceof DefaultSpoolerRepository) {
            final DefaultSpoolerRepository repo = (DefaultSpoolerRepository) spoolerRepository;
            repo.clearSpoolerProxyMap();
        }
    }
}
