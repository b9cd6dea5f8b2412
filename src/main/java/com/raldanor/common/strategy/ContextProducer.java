package com.raldanor.common.strategy;

/**
 * Used to produce list of contexts for the current agent.
 */
public interface ContextProducer {
    /**
     * Produce a context iterator
     *
     * @param agent the name of the process that calls execute
     * @return an iterator that allow to move among all the contexts
     * for the specified agent.
     */
    public ContextIterator produce(String agent);
}
