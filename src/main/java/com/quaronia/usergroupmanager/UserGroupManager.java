/*
 * A thin facade in which each user and group method passes its arguments unchanged to the
 * DBManager; only addEventListener touches the bus. Both come in through the package-private
 * constructor, so instances are made by UserGroupManagerFactory and shared per namespace. Failures
 * surface as UGMException from the DBManager.
 */
package com.quaronia.usergroupmanager;

import com.quaronia.usergroupmanager.db.DBManager;
import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.exceptions.UGMException;

import java.util.Collection;
import java.util.List;

/**
 * The users and groups of one namespace, as handed out by UserGroupManagerFactory. The work is
 * done by the namespace's DBManager; listeners get the events of the namespace's bus.
 */
public class UserGroupManager {

    private final DBManager dbManager;
    private final EventBus eventBus;

    /**
     * Package-private so that callers go through the factory, which keeps a single manager per
     * namespace.
     */
    UserGroupManager(DBManager dbManager, EventBus eventBus) {
        this.dbManager = dbManager;
        this.eventBus = eventBus;
    }

    /**
     * groupOverwrite is passed through as given; what it changes about existing memberships is up
     * to the DBManager.
     */
    public void loginUser(String userName, String realName, List<String> groupNames, boolean groupOverwrite)
            throws UGMException {
        dbManager.loginUser(userName, realName, groupNames, groupOverwrite);
    }

    /**
     * Returns null for an unknown user.
     */
    public User getUser(String userName) throws UGMException {
        return dbManager.getUser(userName);
    }

    public List<User> listUsers() throws UGMException {
        return dbManager.listUsers();
    }

    public void editUser(String userName, String newRealName, List<String> groupNames) throws UGMException {
        dbManager.editUser(userName, newRealName, groupNames);
    }

    public void removeUsers(List<String> userNames) throws UGMException {
        dbManager.removeUsers(userNames);
    }

    public void removeUserFromGroups(String userName, List<String> groupNames) throws UGMException {
        dbManager.removeUserFromGroups(userName, groupNames);
    }

    public void addUsersToGroups(List<String> userNames, List<String> groupNames) throws UGMException {
        dbManager.addUsersToGroups(userNames, groupNames);
    }

    public List<Group> listGroups() throws UGMException {
        return dbManager.listGroups();
    }

    public List<Group> getGroups(Collection<String> groupNames) throws UGMException {
        return dbManager.getGroups(groupNames);
    }

    /**
     * The factory gave the DBManager this same bus, so the listener receives whatever events pass
     * through the namespace's bus.
     */
    public void addEventListener(UserGroupEventListener eventListener) {
        eventBus.addListener(eventListener);
    }
}
