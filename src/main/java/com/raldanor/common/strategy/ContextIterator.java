package com.raldanor.common.strategy;

import java.util.NoSuchElementException;

/**
 * Used to iterate over contexts.
 */
public abstract class ContextIterator {

    /**
     * <code>null</code> implementation of the context iterator.
     */
    public static final ContextIterator NULL_ITERATOR = new ContextIterator() {

        // This is a single shared stateless instance that always behaves as an exhausted iterator.
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Context next() {
            // This follows the Iterator contract: next past the end throws NoSuchElementException.
            throw new NoSuchElementException("Empty ContextIterator: "
                    + "must call hasNext first");
        }

        @Override
        public void remove() {
            // With nothing ever returned by next, there is nothing to remove.
            throw new UnsupportedOperationException("Empty ContextIterator: "
                    + "must call hasNext first");
        }
    };

    /**
     *
     * @return true if it the are more contexts, false otherwise
     */
    public abstract boolean hasNext();

    /**
     *
     * @return an instance of the next context.
     */
    public abstract Context next();

    /**
     * Removes from the underlying collection the last context returned by
     * <code>next</code>.
     */
    public abstract void remove();
}
