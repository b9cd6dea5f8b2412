/*
 * Combines conditions with a logical AND, evaluated in the order they were added.
 */
package com.raldanor.acl.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * The &lt;condition&gt; element of an ACL: it holds when every condition it contains holds (an
 * empty one always holds).
 */
public class ConditionContainer implements Condition
{
    private final List<Condition> conditions = new ArrayList<Condition>();

    /**
     * Adds a condition to this container.
     * 
     * @param condition the condition to add.
     */
    public void add(final Condition condition)
    {
        conditions.add(condition);
    }

    /** {@inheritDoc} */
    @Override
    public boolean evaluate()
    {
        // Stops at the first false condition, so later conditions are not evaluated; with no
        // conditions the loop is skipped and the result is true.
        for (final Condition condition : conditions)
        {
            if (!condition.evaluate())
            {
                return false;
            }
        }
        return true;
    }
}
