package com.ef.notifications.data;

/**
 * SQLServer Notification Mapper Interface.
 */
public interface SQLServerNotificationMapper extends NotificationMapper {

}
