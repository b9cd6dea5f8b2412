/*
 * Receives the events of a bus it was registered on through addListener.
 */
package com.quaronia.usergroupmanager;

public interface UserGroupEventListener {

    void handleEvent(UserGroupEvent event);
}
