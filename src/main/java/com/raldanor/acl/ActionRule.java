package com.raldanor.acl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;

/**
 * Digester rule for an allow or deny element. The element name is the action, and it is recorded
 * on the nearest ACL on the object stack for the actor id found among the parameters.
 */
final class ActionRule extends Rule {

    /** The 'allow' directive */
    private static final String ALLOW = "allow";

    /** The 'deny' directive */
    private static final String DENY = "deny";

    /** The list of supported actions */
    private static final List<String> ACTIONS =
        Arrays.asList("read", "write", "delete", "execute");

    /** The directive ('allow' or 'deny') */
    private final String directive;

    /**
     * Constructor.
     * 
     * @param directive the directive.
     */
    private ActionRule(final String directive)
    {
        this.directive = directive;
    }

    /**
     * Gets the 'allow' processor.
     * 
     * @return the allow processor.
     */
    static ActionRule newAllowRule()
    {
        return new ActionRule(ALLOW);
    }

    /**
     * Gets the 'deny' processor.
     * 
     * @return the deny processor.
     */
    static ActionRule newDenyRule()
    {
        return new ActionRule(DENY);
    }

    /** {@inheritDoc}. */
    @Override
    public void end(final String namespace, final String name)
        throws Exception
    {

        // The actor id may be null when no String is found among the parameters; it is passed on
        // unchanged.
        final String actorID = findActorID(digester);
        if (digester.getLogger().isDebugEnabled()) {
            digester.getLogger().debug(
                "actorID (" + actorID + "), name (" + name + "), action (" + directive + ")"
            );
        }

        final ACL acl = findACL(digester);
        if (acl != null)
        {
            // Only read, write, delete and execute are recorded; any other element name is ignored
            // without a message.
            if (!isAccepted(name))
            {
                return;
            }

            if (directive.equals(ALLOW))
            {
                acl.setAllow(actorID, name);
            }
            else if (directive.equals(DENY))
            {
                acl.setDeny(actorID, name);
            }
        }

    }

    /**
     * Peeks the stack in order to find out the actor identifier.
     * 
     * @param digester the actor ID.
     * @return the name of the actor.
     */
    private String findActorID(final Digester digester)
    {
        String actorID = null;

        int index = 0;
        // Scans parameter entries from the top down and keeps the first String. The loop relies on
        // peekParams returning null past the last entry, which ends the search with a null id.
        while (actorID == null)
        {
            final Object object = digester.peekParams(index++);
            digester.getLogger().debug(
                "peeked param (" + object + ")"
            );

            if (object == null) {
                break;
            }

            if (object instanceof String) {
                actorID = object.toString();
            }
        }

        return actorID;
    }

    /**
     * Gets the ACL.
     * 
     * @param digester the digester.
     * @return the ACL.
     */
    private ACL findACL(final Digester digester)
    {
        ACL acl = null;
        // Searches from the top of the object stack, so the innermost ACL wins. When none is
        // found, end does nothing.
        for (int i = 0; acl == null && i < digester.getCount(); i++)
        {
            final Object object = digester.peek(i);
            if (object instanceof ACL) {
                acl = (ACL) object;
            }
        }
        return acl;
    }

    /**
     * Returns true if the given action is accepted.
     * 
     * @param action the action.
     * @return true if the given action is accepted, false otherwise.
     */
    private boolean isAccepted(final String action)
    {
        return ACTIONS.contains(action);
    }

    /** {@inheritDoc}. */
    @Override
    public String toString()
    {
        return "ActionRule";
    }
}
