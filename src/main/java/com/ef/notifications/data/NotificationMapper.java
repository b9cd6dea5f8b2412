package com.ef.notifications.data;

import com.ef.database.data.DatabaseMapper;
import com.ef.notifications.Notification;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Datastore for Notifications.
 */
public interface NotificationMapper extends DatabaseMapper {

    /**
     * Create index on column ttl.
     */
    void createTtlIndex();

    /**
     * Create index on dedupId.
     */
    void createDedupIndex();

    /** {@inheritDoc} */
    @Override
    default void createTableIndexes() {
        // Default implementation, so each database-specific mapper only supplies the two index
        // statements; both run whenever table indexes are built.
        this.createTtlIndex();
        // Runs only if the TTL index call returned normally; an exception from createTtlIndex
        // skips this one.
        this.createDedupIndex();
    }

    /**
     * Add a new notification.
     * 
     * @param notification The notification to add.
     */
    void addNotification(Notification notification);

    /**
     * Get all notifications.
     * 
     * @return The list of notifications.
     */
    List<Notification> getNotifications();

    /**
     * Get all notifications that are unread for the given user and role.
     * 
     * @param reader The user to get unread notifications for.
     * @param readerRole The role of the user.
     * @param limit The maximum number of notifications to return.
     * @return The list of unread notifications.
     */
    List<Notification> getUnreadNotificationsBy(@Param("reader") String reader, @Param("readerRole") String readerRole,
            @Param("limit") int limit);

    /**
     * Get all notifications that are read for the given user and role.
     * 
     * @param reader The user to get read notifications for.
     * @param readerRole The role of the user.
     * @param limit The maximum number of notifications to return.
     * @return The list of read notifications.
     */
    List<Notification> getReadNotificationsBy(@Param("reader") String reader, @Param("readerRole") String readerRole,
            @Param("limit") int limit);

    /**
     * Get a notification by ID made visible to the given user and role.
     * 
     * @param notificationId The notification ID.
     * @param reader The user to get the notification for.
     * @param readerRole The role of the user.
     * @return The notification, or null if not found or not visible to the user.
     */
    Notification getNotificationByIdForUser(@Param("notificationId") String notificationId,
            @Param("reader") String reader, @Param("readerRole") String readerRole);

    /**
     * Get IDs of all expired notifications.
     * 
     * @return List of expired notification IDs.
     */
    List<String> getExpiredNotificationIds();

    /**
     * Delete notifications by their IDs.
     * 
     * @param ids The list of notification IDs to delete.
     */
    void deleteNotificationsByIds(@Param("ids") List<String> ids);

    /**
     * Find duplicated notifications.
     * 
     * @param category The notification category.
     * @param role The notification role.
     * @param dedupId The deduplication ID.
     * @return The list of duplicated notifications.
     */
    List<Notification> getDuplicatedNotifications(@Param("category") String category, @Param("role") String role,
            @Param("dedupId") String dedupId);

}
