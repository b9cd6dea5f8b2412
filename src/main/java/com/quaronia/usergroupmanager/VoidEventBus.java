/*
 * A no-op EventBus: pushEvent answers false, which by the EventBus contract means the event was
 * not taken.
 */
package com.quaronia.usergroupmanager;

/**
 * An event bus that drops every event: it has no listeners and takes no event.
 */
public class VoidEventBus implements EventBus {

    @Override
    public boolean pushEvent(UserGroupEvent event) {
        // Callers that check the result see every event as rejected.
        return false;
    }

    @Override
    public void addListener(UserGroupEventListener eventListener) {
        // Nothing is ever delivered, so the listener is not kept.
    }

    @Override
    public void removeListener(UserGroupEventListener eventListener) {
        // No listener is kept.
    }

    @Override
    public void shutdown() {
        // No thread to stop.
    }
}
