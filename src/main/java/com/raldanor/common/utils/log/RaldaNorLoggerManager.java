package com.raldanor.common.utils.log;

/**
 * Both managers here rebuild their state on the next getLog after release().
 */
public interface RaldaNorLoggerManager {
    /**
     * Gets the {@link Log} object associated with the given category.
     *
     * @param category
     *            the log category
     * @return the {@link Log} object associated with the given category
     */
    public Log getLog(String category);

    /**
     * Release the resources allocated by this manager.
     */
    void release();
}
