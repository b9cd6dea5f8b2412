package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class that represents guy that can be allowed or denied to operate
 * a given action. An actor may have children (other actors), and thus is an 
 * effective name for a group.
 */
abstract class AbstractActor implements Principal {

    /**
     * {@value}
     * Special reference to "everyone".
     */
    private static final String ALL = "*";

    /** The unique actor identifier */
    private String id;
    
    /** Hides the constructor */
    protected AbstractActor()
    {
    }

    /**
     * Constructor.
     * 
     * @param id the actor identifier.
     */
    protected AbstractActor(final String id)
    {
        // An empty id is rejected as well as a null one, because equals, hashCode and hasMember
        // all dereference the id.
        if (id == null || id.length() == 0)
        {
            throw new IllegalArgumentException("The 'id' input is null");
        }
            
        setId(id);
    }

    /**
     * Gets the log.
     * 
     * @return the log.
     */
    protected Log getLog()
    {
        return LogFactory.getLog(this.getClass());
    }

    /**
     * Sets the actor ID.
     * 
     * @param id the ID.
     */
    public void setId(final String id)
    {
        this.id = id;
    }
    
    /**
     * Gets the actor ID.
     * 
     * @return the ID.
     */
    public String id()
    {
        return id;
    }
    
    /**
     * Gets the name of this principal.
     * 
     * @return the name of this principal.
     */
    @Override
    public String getName()
    {
        return id();
    }
        
    /**
     * Returns true if the given actor is a member of this one.
     * 
     * @param id the actor identifier
     * @return true if the given actor is a member of this one, false otherwise.
     */
    final boolean hasMember(final String id)
    {
        // A fresh map for every top-level query: cycles are cut within one lookup, and no visited
        // state carries over to the next one.
        final Map<String, String> queriedActors = new HashMap<String, String>();
        return hasMember(id, queriedActors);
    }

    /**
     * Returns true if the given actor ID is a member of the current
     * one. The function is recursive: in order to avoid cycles,
     * each actor that has already been considered must be inserted inside the
     * queriedActors map. If it encounters an actor that has already been
     * inspected, it will return false.
     * 
     * @param id the actor ID.
     * @param queriedActors the map
     * @return true if, given the actor and the map of alraedy inspected actors,
     * there is actually a member with the given identifier.
     */
    boolean hasMember(final String id, final Map<String, String> queriedActors)
    {
        getLog().debug("looking for (" + id + ")");
        // A void id never matches, not even against the "*" actor.
        if (Utils.isVoid(id)) {
            return false;
        }
        
        // The "*" actor contains every non-void id without any lookup of its members.
        if (this.id().equals(ALL)) {
            return true;
        }

        if (this.id().equals(id)) {
            return true;
        }

        /*
         * Checks whether the current actor has already been considered
         */
        if (queriedActors.containsKey(this.id())) {
            getLog().debug(
                "Actor (" + this.id() + ") has already been considered"
            );
            return false;
        }
        // This actor is marked before its members are visited, so a cycle leading back here
        // returns false instead of recursing forever. Only the keys of the map are used.
        queriedActors.put(this.id(), "");


        /*
         * Looking for a member among children
         */
        final Collection<ACLMember> members = members();
        // A null member collection is treated as having no children.
        if (members != null) {
            for (final ACLMember m : members) {
                if (m.hasMember(id, queriedActors)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets the children.
     * 
     * @return the list of children.
     */
    abstract Collection<ACLMember> members();

    /** {@inheritDoc}. */
    @Override
    public boolean equals(final Object object)
    {
        boolean equals = false;
        if (object instanceof AbstractActor)
        {
            final AbstractActor other = (AbstractActor) object;
            // Only the ids are compared, so actors of different subclasses with the same id are
            // equal, and hashCode agrees with this.
            equals = this.id().equals(other.id());
        }
        return equals;
    }

    /** {@inheritDoc}. */
    @Override
    public int hashCode()
    {
        return (this.id()).hashCode();
    }

    /** {@inheritDoc}. */
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "[" + this.id() + "]";
    }

}
