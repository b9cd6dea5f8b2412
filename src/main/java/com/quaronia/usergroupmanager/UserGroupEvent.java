/*
 * Copies the group names into its own ArrayList at creation, so later changes to the caller's
 * collection do not show. Instances come from the static factory or from a subclass's copy
 * constructor. toString gives a readable summary of the namespace and its groups.
 */
package com.quaronia.usergroupmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Names the groups of a namespace whose members changed. Serializable, so it can be sent to the
 * other servers of a cluster.
 */
public class UserGroupEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String namespace;
    /**
     * Declared as ArrayList rather than Collection so that the field's type is Serializable.
     */
    private final ArrayList<String> groups;

    private UserGroupEvent(String namespace, Collection<String> groups) {
        this.namespace = namespace;
        // The copy keeps the caller's order and any duplicates.
        this.groups = new ArrayList<String>(groups);
    }

    /**
     * Lets subclasses copy an event; the groups are copied once more through the private
     * constructor.
     */
    protected UserGroupEvent(UserGroupEvent event) {
        this(event.getNamespace(), event.getGroups());
    }

    public static UserGroupEvent createUpdatedGroupsEvent(String namespace, Collection<String> groups) {
        return new UserGroupEvent(namespace, groups);
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Plain group names, without the namespace.
     */
    public Collection<String> getGroups() {
        // Returns the internal list itself, so a caller that changes it changes the event.
        return groups;
    }

    @Override
    public String toString() {
        return "Updated groups " + groups + " in namespace (" + namespace + ")";
    }
}
