package com.ef.notifications;

import com.ef.EfUtils;
import com.ef.database.DatabaseConfiguration;
import com.ef.database.DatabaseException;
import com.ef.database.DatabaseManager;
import com.ef.database.DatabaseModel;
import com.ef.database.DatabaseSystem;
import com.ef.database.DatabaseTable;
import com.ef.notifications.data.DefaultNotificationMapper;
import com.ef.notifications.data.DefaultReadReceiptMapper;
import com.ef.notifications.data.MySQLNotificationMapper;
import com.ef.notifications.data.NotificationMapper;
import com.ef.notifications.data.OracleNotificationMapper;
import com.ef.notifications.data.OracleReadReceiptMapper;
import com.ef.notifications.data.ReadReceiptMapper;
import com.ef.notifications.data.SQLServerNotificationMapper;
import com.ef.notifications.data.SQLServerReadReceiptMapper;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.EnumMap;
import java.util.List;

/**
 * A simple and effective mechanism to track notifications in a EF software system. It provides basic multi-tier isolation
 * of notifications by user and group.
 * <p>
 * The library was designed to serve as a centralized and flexible notification system for relatively small systems.
 */
public class NotificationSystem extends DatabaseManager {

    /**
     * The path to the MyBatis configuration XML file for the Notification Management library.
     * This file is crucial as it defines the configuration settings and mapper definitions for MyBatis,
     * which handles database access for the notification system.
     */
    private static final String MYBATIS_CONFIG_XML = "com/ef/notifications/data/mybatis-config.xml";

    /**
     * The list of tables used for the NotificationManager library. This list defines the database tables and
     * their respective mappers for different database systems.
     * <p>
     * Currently, there are two tables involved: the main notifications table and a read-receipts table.
     * The mapper for each table is selected based on the underlying database system (e.g., MySQL, Oracle, SQL Server).
     * </p>
     */
    public static final List<DatabaseTable> NOTIFICATION_SYSTEM_TABLES =
            List.of(
                    new DatabaseTable(
                            DatabaseModel.NOTIFICATIONS,
                            new EnumMap<>(DatabaseSystem.class) {{
                                // Determine the mappers to use based on the target database system.
                                for(final DatabaseSystem dbs : DatabaseSystem.values()) {
                                    // Loops over every DatabaseSystem, so each key gets a mapper.
                                    // Any system without its own case, including a newly added
                                    // constant, falls to the default mapper.
                                    switch (dbs) {
                                        case MYSQL -> put(dbs, MySQLNotificationMapper.class);
                                        case ORACLE -> put(dbs, OracleNotificationMapper.class);
                                        case SQLSERVER -> put(dbs, SQLServerNotificationMapper.class);
                                        default -> put(dbs, DefaultNotificationMapper.class);
                                    }
                                }
                            }}),
                    new DatabaseTable(
                            DatabaseModel.NOTIFICATION_READ_RECEIPTS,
                            new EnumMap<>(DatabaseSystem.class) {{
                                // Determine the mappers to use based on the target database system.
                                for(final DatabaseSystem dbs : DatabaseSystem.values()) {
                                    // MySQL has no dedicated read-receipt case and uses the
                                    // default branch.
                                    switch (dbs) {
                                        case ORACLE -> put(dbs, OracleReadReceiptMapper.class);
                                        case SQLSERVER -> put(dbs, SQLServerReadReceiptMapper.class);
                                        default -> put(dbs, DefaultReadReceiptMapper.class);
                                    }
                                }
                            }})
            );

    /**
     * Constructor for creating a NotificationSystem from scratch with unit testing only.
     *
     * @param dbUrl      The database connection string.
     * @param username   The database username.
     * @param password   The database password.
     * @throws DatabaseException If any error occurs during normal database operations.
     */
    @VisibleForTesting
    NotificationSystem(final String dbUrl,
                       final String username,
                       final String password) throws DatabaseException {
        // Same tables and MyBatis configuration as the public path, but no custom driver is set.
        super(DatabaseConfiguration.builder()
                .url(dbUrl)
                .username(username)
                .password(password)
                .configurationFile(NotificationSystem.MYBATIS_CONFIG_XML)
                .tables(NotificationSystem.NOTIFICATION_SYSTEM_TABLES)
                .build());
    }

    /**
     * Instantiates a new {@code NotificationSystem} configured with the notification tables.
     *
     * @param dbUrl          The database connection string.
     * @param customDBDriver The custom JDBC driver for the database.
     * @param username       The database username.
     * @param password       The database password.
     * @throws DatabaseException If any error occurs during normal database operations.
     */
    private NotificationSystem(final String dbUrl,
                               final String customDBDriver,
                               final String username,
                               final String password) throws DatabaseException {
        // Private, so outside callers go through getInstance, which converts DatabaseException
        // into NotificationException.
        super(DatabaseConfiguration.builder()
                .url(dbUrl)
                .customDriver(customDBDriver)
                .username(username)
                .password(password)
                .configurationFile(NotificationSystem.MYBATIS_CONFIG_XML)
                .tables(NotificationSystem.NOTIFICATION_SYSTEM_TABLES)
                .build());
    }

    /**
     * Creates a new instance of {@code NotificationSystem} by passing in the database connection parameters.
     *
     * @param dbUrl           The database connection string.
     * @param customDBDriver  The fully qualified class name of the custom JDBC driver for the database.
     * @param username        The database username.
     * @param password        The database password.
     * @return                A non-null instance of {@code NotificationSystem}, ready to query/update the database via its public API.
     * @throws NotificationException  if any error occurs while creating the instance.
     */
    public static NotificationSystem getInstance(final String dbUrl,
                                                 final String customDBDriver,
                                                 final String username,
                                                 final String password) throws NotificationException {
        try {
            return new NotificationSystem(
                    dbUrl,
                    customDBDriver,
                    username,
                    password);
        } catch (DatabaseException ex) {
            // The cause's message is appended and the cause is kept, so callers only handle
            // NotificationException.
            throw new NotificationException("Error creating NotificationSystem: " + ex.getMessage(), ex);
        }
    }

    /**
     * Adds a notification to the database. This method inserts a new notification into the database
     * based on the provided {@link Notification} object.<br>
     * If a notification already exists with the same semantic, this method returns the id of the existing notification.
     *
     * <p><b>Note: </b> this method commits its own changes. Clients embedding this library in an
     * existing transaction (e.g. via JPA) should manage the transaction boundaries themselves.
     *
     * @param notification The {@code Notification} object to be added.
     * @return The id of the notification that was saved to the database, or the id of an existing notification.
     * @throws NotificationException If any error occurs during database insertion.
     */
    public String addNotification(final Notification notification) throws NotificationException {
        try {
            // Check deduplication logic
            if (notification.getDedupInterval().after(Timestamp.from(Instant.now())) && !EfUtils.isVoid(notification.getDedupId())) {
                // Only category name, role name and dedup id reach the mapper. User, group, title
                // and body play no part in matching.
                final List<Notification> existing = getNotificationMapper().getDuplicatedNotifications(notification.getCategory().name(), notification.getRole().name(), notification.getDedupId());
                if (!existing.isEmpty()) {
                    // Only the first row is checked. This relies on the mapper ordering most
                    // recent first. With another order, a still-live duplicate behind an expired
                    // one would be missed.
                    final Notification mostRecent = existing.get(0); // It's sorted most recent first
                    // This checks the stored duplicate's deadline, not the new notification's.
                    // Example: A is stored at 10:00 with interval 10:30, and B with the same dedup
                    // id, category and role arrives at 10:10. B returns A's id until 10:30, and
                    // from 10:31 it is inserted.
                    if (mostRecent.getDedupInterval().after(Timestamp.from(Instant.now()))) {
                        return mostRecent.getId(); // Duplicate hasn't expired yet
                    }
                }
            }
            // Add the notification via the mapper
            getNotificationMapper().addNotification(notification);
            // Reached only on insert. The duplicate path returns before this point and commits
            // nothing.
            commitOrRollback();
            return notification.getId();
        } catch (Exception ex) {
            // Every exception, unchecked ones included, is wrapped with the notification id in the
            // message.
            throw new NotificationException(String.format("Error adding notification %s: %s", notification.getId(), ex.getMessage()), ex);
        }
    }

    /**
     * Retrieves all the stored notifications.
     * This method retrieves all notifications stored in the database via the mybatis mapper.
     *
     * @return A {@code List<Notification>} containing all stored notifications.
     * @throws NotificationException If any error occurs during database access.
     */
    public List<Notification> getNotifications() throws NotificationException {
        try {
            final List<Notification> all = getNotificationMapper().getNotifications();
            // For each notification, get the read receipts using the mapper
            for(final Notification n : all) {
                // One extra receipts query per notification, so cost grows with the list size.
                // null is passed as the reader here, whereas getReadNotificationsBy passes the
                // specific reader.
                n.setReadReceipts(getNotificationReadMapper().getReadReceipts(n.getId(), null));
            }
            return all;
        }  catch (Exception ex) {
            throw new NotificationException("Error getting all notifications: " + ex.getMessage(), ex);
        }
    }

    /**
     * Marks a notification as read by the specified reader.
     * This method uses the Notification Read Mapper to track which user or group has read the notification.
     * This public API checks that the notification is accessible to the reader before recording the read receipt.
     *
     * @param notificationId The ID of the notification to mark as read.
     * @param reader The {@link String} representing the user marking the notification as read.
     * @param readerRole The role of the reader marking the notification as read.
     * @throws NotificationException If the notification ID is not accessible by the reader or there is a database error.
     */
    public void markAsRead(final String notificationId,
                           final String reader,
                           final Role readerRole) throws NotificationException {
        try {
            // Make sure the notification is effectively accessible in order to protect against unauthorized read receipts
            final Notification accessible = getNotificationMapper().getNotificationByIdForUser(notificationId, reader, readerRole.name());
            if(accessible == null) {
                throw new NotificationException(String.format("Notification id %s is not accessible to user %s having role: %s", notificationId, reader, readerRole));
            }
            // Lets see if the reader has an existing read receipt for this notification
            final List<ReadReceipt> receipt = getNotificationReadMapper().getReadReceipts(notificationId, reader);
            // Marking an already-read notification again is a no-op and commits nothing.
            if(!receipt.isEmpty()) // NB: There should be exactly one in this case.
                return; // Do nothing
            getNotificationReadMapper().addReadReceipt(new ReadReceipt(notificationId, reader));
            // The commit covers only the receipt insert. The reads above change nothing.
            commitOrRollback();
        } catch (final NotificationException ne) {
            // Rethrown as is, so the access message is not wrapped a second time.
            throw ne;
        } catch (final Exception ex) {
            throw new NotificationException(String.format("Error marking notification id %s as read by %s: %s", notificationId, reader, ex.getMessage()), ex);
        }
    }

    /**
     * Retrieves all unread notifications for a given reader and role.
     * This method retrieves unread notifications from the Notification Mapper based on the specified reader and role,
     * without a limit.
     *
     * @param reader     The reader for whom the notifications are to be retrieved.
     * @param readerRole The role of the reader.
     * @return A {@code List<Notification>} containing all unread notifications for the reader and role.
     * @throws NotificationException If any error occurs during database access.
     */
    public List<Notification> getUnreadNotificationsBy(final String reader,
                                                       final Role readerRole) throws NotificationException {
            // A limit of 0 means no limit, per the overload below.
            return getUnreadNotificationsBy(reader, readerRole, 0);
    }

    /**
     * Retrieves unread notifications for a given reader and role.
     * This method retrieves unread notifications from the Notification Mapper based on the specified reader and role.
     *
     * @param reader     The reader for whom the notifications are to be retrieved.
     * @param readerRole The role of the reader.
     * @param limit      The maximum number of notifications to be fetched or 0 for all.
     * @return A {@code List<Notification>} containing unread notifications for the reader and role.
     *         An empty list is returned if there are none.
     * @throws NotificationException If any error occurs during database access.
     */
    public List<Notification> getUnreadNotificationsBy(final String reader,
                                                       final Role readerRole,
                                                       final int limit) throws NotificationException {
        try {
            // Read-only, so nothing is committed. No receipts are loaded here, unlike in
            // getReadNotificationsBy.
            return getNotificationMapper().getUnreadNotificationsBy(reader, readerRole.name(), limit);
        }  catch (Exception ex) {
            throw new NotificationException(String.format("Error getting unread notifications for reader %s with role %s: %s", reader, readerRole, ex.getMessage()), ex);
        }
    }

    /**
     * Retrieves all read notifications for a given reader and role.
     * This method retrieves only already read notifications from the Notification Mapper based on the specified reader and role,
     * without a limit.
     *
     * @param reader     The reader for whom the notifications are to be retrieved.
     * @param readerRole The role of the reader.
     * @return A {@code List<Notification>} containing the read notifications for the reader and role.
     *         An empty list is returned if there are none.
     * @throws NotificationException If any error occurs during database access.
     */
    public List<Notification> getReadNotificationsBy(final String reader,
                                                     final Role readerRole) throws NotificationException {
        return getReadNotificationsBy(reader, readerRole, 0);
    }

    /**
     * Retrieves read notifications for a given reader and role.
     * This method retrieves only already read notifications from the Notification Mapper based on the specified reader and role,
     * along with the reader's read receipts.
     *
     * @param reader     The reader for whom the notifications are to be retrieved.
     * @param readerRole The role of the reader.
     * @param limit      The maximum number of notifications to be fetched or 0 for all.
     * @return A {@code List<Notification>} containing the read notifications for the reader and role.
     *         An empty list is returned if there are none.
     * @throws NotificationException If any error occurs during database access.
     */
    public List<Notification> getReadNotificationsBy(final String reader,
                                                     final Role readerRole,
                                                     final int limit) throws NotificationException {
        try {
            final List<Notification> readBy = getNotificationMapper().getReadNotificationsBy(reader, readerRole.name(), limit);
            // For each notification, get the read receipt using the mapper
            for(final Notification n : readBy) {
                // The reader is passed, unlike in getNotifications, which passes null. This is one
                // query per notification.
                n.setReadReceipts(getNotificationReadMapper().getReadReceipts(n.getId(), reader));
            }
            return readBy;
        }  catch (Exception ex) {
            throw new NotificationException(String.format("Error getting read notifications for reader %s with role %s: %s", reader, readerRole, ex.getMessage()), ex);
        }
    }

    /**
     * Retrieves the list of notification IDs whose TTL has expired.
     *
     * @return The list of expired notification IDs
     * @throws NotificationException if any error occurs during the operation
     */
    public List<String> getExpiredNotificationIds() throws NotificationException {
            try {
                // Read-only, so there is no commit. Only DatabaseException is wrapped; unchecked
                // exceptions pass through unchanged.
                return getNotificationMapper().getExpiredNotificationIds();
            } catch(DatabaseException ex) {
                throw new NotificationException("Error fetching expired notifications: " + ex.getMessage(), ex);
            }
    }

    /**
     * Deletes notifications from the database using their ID list.<br>
     * <p><b>Note: </b> this method commits its own changes. Clients embedding this library in an
     * existing transaction (e.g. via JPA) should manage the transaction boundaries themselves.
     *
     * @param ids The list of notification IDs to be deleted.
     * @throws NotificationException If any error occurs during database deletion.
     */
    public void deleteNotificationsByIds(final List<String> ids) throws NotificationException {
            try {
                // A null or empty list returns without touching the database or committing.
                if(ids == null || ids.isEmpty())
                    return;
                getNotificationMapper().deleteNotificationsByIds(ids);
                commitOrRollback();
            } catch (final Exception ex) {
                throw new NotificationException(String.format("Error deleting notifications: %s", ex.getMessage()), ex);
            }
    }

    /**
     * Retrieves the {@code NotificationMapper} for interacting with the notification storage system.
     * <p>
     * This method fetches the mapper responsible for handling persistence operations
     * related to {@code Notification}.
     *
     * @return The {@code NotificationMapper} instance.
     * @throws DatabaseException If an error occurs while retrieving the mapper.
     */
    private NotificationMapper getNotificationMapper() throws DatabaseException {
        // Throws ClassCastException if the mapper registered for NOTIFICATIONS does not implement
        // NotificationMapper.
        return (NotificationMapper) super.getMapper(DatabaseModel.NOTIFICATIONS);
    }

    /**
     * Retrieves the {@code ReadReceiptMapper} for interacting with the read status of notifications.
     * <p>
     * This method fetches the mapper responsible for handling persistence operations
     * related to {@code ReadReceipt}.
     *
     * @return The {@code ReadReceiptMapper} instance.
     * @throws DatabaseException If an error occurs while retrieving the mapper.
     */
    private ReadReceiptMapper getNotificationReadMapper() throws DatabaseException {
        // Throws ClassCastException if the mapper registered for NOTIFICATION_READ_RECEIPTS does
        // not implement ReadReceiptMapper.
        return (ReadReceiptMapper) super.getMapper(DatabaseModel.NOTIFICATION_READ_RECEIPTS);
    }

    /**
     * Attempts to commit the current database session. If the commit operation fails,
     * a rollback is performed to ensure the database state remains consistent.
     *
     * <p>A failure during rollback is reported on the standard error stream, and the original
     * commit exception is rethrown.</p>
     *
     * @throws Exception if a database access error occurs during the commit operation.
     */
    private void commitOrRollback() throws Exception {
        try {
            // Attempt to commit the transaction
            getSession().commit();
        } catch (final Exception commitException) {
            try {
                // In the event of a commit failure, attempt to roll back
                getSession().rollback();
            } catch (final Exception rollbackException) {
                // A rollback failure is printed and swallowed. The caller always receives the
                // original commit exception below.
                System.err.println("Rollback failed after commit failure: " + rollbackException.getMessage());
            }
            throw commitException;
        }
    }
}
