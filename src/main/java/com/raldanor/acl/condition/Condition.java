package com.raldanor.acl.condition;

/**
 * A condition an ACL grants under: while it evaluates false, the ACL allows nothing.
 */
public interface Condition
{
    /**
     * Evaluates the condition.
     * 
     * @return true if the condition holds, false otherwise.
     */
    boolean evaluate();
}
