/*
 * UserGroupManagerFactory creates one SingleThreadEventBus per namespace and calls shutdown on it
 * from disposeAll; VoidEventBus is the variant that drops every event.
 */
package com.quaronia.usergroupmanager;

/**
 * Carries the user group events of one namespace to its listeners.
 */
public interface EventBus {

    /**
     * Returns false when the event was not taken.
     */
    boolean pushEvent(UserGroupEvent event);

    void addListener(UserGroupEventListener eventListener);

    void removeListener(UserGroupEventListener eventListener);

    void shutdown();
}
