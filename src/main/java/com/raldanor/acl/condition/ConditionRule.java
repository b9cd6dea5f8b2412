/*
 * Runs while Digester parses the condition element of an ACL. For every element the rule matches,
 * begin skips the container element itself. For any other element, it adds an always-false
 * condition to the container on top of the stack. The container therefore evaluates false as soon
 * as one such element appears.
 */
package com.raldanor.acl.condition;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

/**
 * Digester rule for the elements inside a &lt;condition&gt;: it adds their conditions to the
 * {@link ConditionContainer} on top of the object stack. No condition element is known, so each
 * one makes the condition false, and is logged.
 */
public class ConditionRule extends Rule
{
    /** The name of the container element, which the rule also matches. */
    private static final String CONDITION = "condition";

    /** {@inheritDoc}. */
    @Override
    public void begin(final String namespace, final String name, final Attributes attributes)
        throws Exception
    {
        if (CONDITION.equals(name))
        {
            return;
        }

        getLog().warn("Unknown ACL condition element (" + name + "): the condition evaluates false");
        // Relies on the object on top of Digester's stack being the ConditionContainer; anything
        // else fails the cast with a ClassCastException.
        final ConditionContainer container = (ConditionContainer) digester.peek();
        container.add(new Condition()
        {
            @Override
            public boolean evaluate()
            {
                return false;
            }
        });
    }

    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }

    /** {@inheritDoc}. */
    @Override
    public String toString()
    {
        return "ConditionRule";
    }
}
