package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** ACL Evaluator for Apply ACL */
class ApplyACLEvaluator {

    /** The ACL provider */
    private final ACLProvider aclProvider;

    /** The actor provider */
    private final ActorProvider actorProvider;

    /** The apply ACL information */
    private final ApplyACLInfo applyacl;
            
    /**
     * The list of relevant ACL identifiers.
     * With no identifiers the permission is always denied.
     */
    private final Set<String> aclIds = new HashSet<String>();

    /**
     * Constructor.
     * 
     * @param actorProvider the actor provider.
     * @param aclProvider the ACL provider.
     * @param applyacl the Apply ACL information.
     * @param acls the list of ACL involved.
     */
    ApplyACLEvaluator(
            final ActorProvider actorProvider,
            final ACLProvider aclProvider,
            final ApplyACLInfo applyacl,
            final Set<String> acls)
    {
        this.aclProvider = aclProvider;
        this.actorProvider = actorProvider;
        this.applyacl = applyacl;
        if (acls != null) {
            // The ids are copied into this evaluator's own set. A null set leaves it empty, and an
            // empty set denies under both priorities.
            this.aclIds.addAll(acls);
        }
        // applyacl must not be null; it is dereferenced here.
        getLog().debug(
            "priority (" + applyacl.getPriority() + "), source (" + applyacl.getSource() + ")"
        );
    }

    /**
     * Returns true if the given user is allow to perform the given operation 
     * having the 'allow' priority.
     * 
     * @param username the user name.
     * @param action the actor.
     * @return true if the given user is allow to perform the given operation.
     */
    private boolean allowAllowPriority(final String username, final String action) {

        /*
         * Checks whether there is at least one acl allowing the action
         */
        boolean allow = false;
        // Stops at the first ACL that allows. Names with no ACL defined are skipped rather than
        // counted against the user.
        final Iterator<String> aclsIterator = aclIds.iterator();
        while (!allow && aclsIterator.hasNext())
        {
            final String aclCall = aclsIterator.next();

            // The first token is the ACL name and the rest are call parameters; for example,
            // tokens {"n", "a", "b"} give name "n" and params {"a", "b"}.
            final String[] aclNameTokens = ACL.parseIdWithParams(aclCall);
            final String aclName = aclNameTokens[0];
            final String[] aclParams = Arrays.copyOfRange(aclNameTokens, 1, aclNameTokens.length);

            final ACL acl = getACLProvider().getACL(aclName);
            if (getLog().isDebugEnabled())
            {
                getLog().debug(
                    "Checking ACL (" + aclCall + ") 'allow' from source (" + getSource() + ")"
                );
            }

            if (acl != null)
            {
                if (acl.allow(getActorProvider(), username, action, aclParams))
                {
                    allow = true;
                }
            }

        }

        return allow;
    }

    /**
     * Returns true if the given user is allow to perform the given operation 
     * having the 'deny' priority.
     * 
     * @param username the user name.
     * @param action the actor.
     * @return true if the given user is allow to perform the given operation.
     */
    private boolean allowDenyPriority(final String username, final String action) {

        /*
         * Checks whether there is at least one acl denying the action
         */
        boolean allow = false;
        final Iterator<String> aclsIterator = aclIds.iterator();
        // Starts allowed only when at least one ACL id exists, so an empty set denies.
        if (aclsIterator.hasNext()) {
            allow = true;
        }

        while (allow && aclsIterator.hasNext())
        {

            final String aclCall = aclsIterator.next();

            final String[] aclNameTokens = ACL.parseIdWithParams(aclCall);
            final String aclName = aclNameTokens[0];
            final String[] aclParams = Arrays.copyOfRange(aclNameTokens, 1, aclNameTokens.length);
            
            final ACL acl = getACLProvider().getACL(aclName);
            if (getLog().isDebugEnabled())
            {
                getLog().debug(
                    "Checking ACL (" + aclCall + ") 'deny' from source (" + getSource() + ")"
                );
            }

            if (acl != null)
            {
                // Any ACL that denies, or any id with no ACL defined, turns the result to false
                // and ends the loop.
                if (acl.deny(getActorProvider(), username, action, aclParams))
                {
                    allow = false;
                }
            }
            else
            {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Gets the ACL provider.
     * 
     * @return the ACL provider.
     */
    private ACLProvider getACLProvider()
    {
        return aclProvider;
    }

    /**
     * Gets the actor provider.
     * 
     * @return the actor provider.
     */
    private ActorProvider getActorProvider()
    {
        return actorProvider;
    }

    /** Returns true if the given user is allowed to perform the given action. */
    final boolean allow(final String username, final String action) {
        // If any referenced ACL reports errors, the action is denied whatever the priority.
        if (checkErrors()) {
            return false;
        }

        /*
         * 'allow' priority: one allowing ACL is enough
         */
        boolean allow = false;
        if (getPriority().equals(ApplyACLInfo.APPLY_ACL_PRIORITY_ALLOW)) {
            allow = allowAllowPriority(username, action);
        }

        /*
         * 'deny' priority: no ACL may deny the action
         */
        else 
            if (getPriority().equals(ApplyACLInfo.APPLY_ACL_PRIORITY_DENY)) {
            allow = allowDenyPriority(username, action);
        }
        
        // A priority other than allow or deny leaves the result false.
        return allow;
    }

    /**
     * Gets the Apply ACL priority.
     * return the priority.
     */
    private String getPriority() {
        return applyacl.getPriority();
    }

    /** Returns true if the given user is denied the given action. */
    final boolean deny(final String username, final String action) {
        // The exact negation of allow, so errors and empty id sets also count as a denial here.
        return !allow(username, action);
    }

    /** Checks coded errors */
    private boolean checkErrors() {

        boolean checkErrors = false;
        for (final String aclCall: aclIds) {
            final String aclName = ACL.parseIdWithParams(aclCall)[0];
            final ACL acl = getACLProvider().getACL(aclName);
            // Unknown ACL names are ignored here; the priority checks decide how they count.
            if (acl == null) {
                continue;
            }
            
            checkErrors |= acl.checkErrors();
            if (checkErrors) {
                break;
            }
        }

        return checkErrors;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "ApplyACLEvaluator (" + aclIds + ")";
    }

    /** 
     * Gets the source.
     * 
     * @return the source.
     */
    private String getSource() {
        return applyacl.getSource();
    }

    /** 
     * Gets the log.
     * 
     * @return the log.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
