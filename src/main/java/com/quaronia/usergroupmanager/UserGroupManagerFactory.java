/*
 * Keeps two static maps keyed by namespace, one for event buses and one for managers, and guards
 * both with the class lock. Creating a manager first gets or starts the namespace's bus, then
 * builds the DBManager with that bus and caches the pair. Checked driver and database errors
 * become an unchecked UGMInitializationException, and nothing is cached for the manager.
 * disposeAll shuts every bus down and empties both maps.
 */
package com.quaronia.usergroupmanager;

import com.quaronia.usergroupmanager.db.DBDatasource;
import com.quaronia.usergroupmanager.db.DBManagerFactory;
import com.quaronia.usergroupmanager.db.exceptions.DBException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one user group manager and one event bus per namespace, for the whole JVM.
 */
public final class UserGroupManagerFactory {

    /**
     * The capacity given to each SingleThreadEventBus.
     */
    private static final int EVENT_QUEUE_SIZE = 1000;

    private static final Map<String, UserGroupManager> userGroupManagers = new HashMap<String, UserGroupManager>();
    private static final Map<String, EventBus> eventBuses = new HashMap<String, EventBus>();

    private UserGroupManagerFactory() {
    }

    /**
     * Not synchronized itself; the five-argument overload it calls is.
     */
    public static UserGroupManager createUserGroupManager(String namespace, String url, String username,
            String password) {
        return createUserGroupManager(namespace, url, username, password, null);
    }

    /**
     * Once a namespace has its manager, that manager is returned whatever the other arguments.
     * Without a driver, the one that DriverManager finds for the URL is used.
     */
    public static synchronized UserGroupManager createUserGroupManager(String namespace, String url,
            String username, String password, String driver) {
        UserGroupManager userGroupManager = userGroupManagers.get(namespace);
        if (userGroupManager == null) {
            // The bus is created before the database work and stays in its map even if that work
            // fails, so a retry reuses it.
            EventBus eventBus = getEventBus(namespace);
            try {
                userGroupManager = new UserGroupManager(DBManagerFactory.createDBManager(namespace,
                        new DBDatasource(url, username, password), driver, eventBus), eventBus);
            } catch (ClassNotFoundException | SQLException | DBException | InterruptedException exc) {
                // The message includes the URL but not the credentials.
                throw new UGMInitializationException("Error initializing the User Group Manager of namespace ("
                        + namespace + ") on URL (" + url + "): " + exc.getMessage(), exc);
            }
            // Cached only after a successful build, so a namespace that failed is tried again on
            // the next call.
            userGroupManagers.put(namespace, userGroupManager);
        }
        return userGroupManager;
    }

    /**
     * The bus of the namespace, started on first use.
     */
    public static synchronized EventBus getEventBus(String namespace) {
        EventBus eventBus = eventBuses.get(namespace);
        if (eventBus == null) {
            // The manager and every getEventBus caller for the same namespace share this one
            // instance.
            eventBus = new SingleThreadEventBus(EVENT_QUEUE_SIZE);
            eventBuses.put(namespace, eventBus);
        }
        return eventBus;
    }

    /**
     * Stops every bus and forgets every manager; later calls start anew.
     */
    public static synchronized void disposeAll() {
        for (EventBus eventBus : eventBuses.values()) {
            eventBus.shutdown();
        }
        // Clearing after shutdown means the next call builds a new bus and a new manager. Managers
        // handed out earlier keep their stopped bus.
        eventBuses.clear();
        userGroupManagers.clear();
    }
}
