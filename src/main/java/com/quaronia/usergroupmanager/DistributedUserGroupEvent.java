package com.quaronia.usergroupmanager;

import java.io.Serializable;

/**
 * Just a marker class to signal a remote event.
 */
public class DistributedUserGroupEvent extends UserGroupEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Copies the source event; the subclass type alone marks it as received from another server.
     */
    public DistributedUserGroupEvent(UserGroupEvent event) {
        super(event);
    }
}
