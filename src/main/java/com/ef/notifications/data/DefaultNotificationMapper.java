package com.ef.notifications.data;

/**
 * Default Notification Mapper.
 */
public interface DefaultNotificationMapper extends NotificationMapper {

}
